/*
 * Process-wide holder of the game tools, reached through the singleton that getInstance creates
 * lazily. It builds the config provider, the clicker page state, the floater and the screenshot
 * manager at construction. The speed-up engine is built only on the first getSpeedup call.
 * Provider.fetchConfig posts the device body to the conf API and stores the parsed GameToolConf
 * before passing the result on, so getConfigModel stays null until a fetch succeeds. The clicker
 * keeps the scheme in use in a SchemeHolder, next to edited, saved and list-mode flags.
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.ScreenshotManager;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

/**
 * <p>
 * The game tools of the implementation: config, clicker state, speed-up, floating window and
 * screenshots
 */
public class GameTool {
    public static GameTool instance;

    public final Provider provider = new Provider();
    public final Clicker clicker = new Clicker();
    public Speedup speedup;
    public final Floater floater = new Floater();
    public final ScreenshotManager screenshotManager = new ScreenshotManager();

    /**
     * Synchronized so that two threads arriving first cannot each build their own GameTool.
     */
    public static synchronized GameTool getInstance() {
        if (instance == null) {
            instance = new GameTool();
        }
        return instance;
    }

    public Provider getProvider() {
        return provider;
    }

    public Clicker getClicker() {
        return clicker;
    }

    /**
     * Synchronized for the same reason as getInstance, so only one Speedup is ever stored.
     */
    public synchronized Speedup getSpeedup() {
        // Speedup reads the host provider when its class loads
        if (speedup == null) {
            speedup = new Speedup();
        }
        return speedup;
    }

    public Floater getFloater() {
        return floater;
    }

    public ScreenshotManager getScreenshotManager() {
        return screenshotManager;
    }

    /** The game tool config; null until it is fetched. */
    public static class Provider {
        public GameToolConf configModel;

        public GameToolConf getConfigModel() {
            return configModel;
        }

        public void fetchConfig(final AlListener<GameToolConf> callback) {
            Request.post()
                    .api(ImplApiProvider.apiUrl("conf"))
                    .params("source", "dll")
                    .body("func", "tool")
                    .body(ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras())
                    .execute(GameToolConf.class, result -> {
                        // On failure configModel keeps its earlier value, so a config from a
                        // previous successful fetch stays in use. The callback runs in both cases
                        // with the raw result.
                        if (result.success()) {
                            configModel = result.data();
                        } else {
                            AlLog.v("[GT] request game tool config failed: %s", result);
                        }
                        callback.onFinished(result);
                    });
        }
    }

    /** State of the clicker page: the scheme being edited or run. */
    public static class Clicker {
        public final SchemeHolder schemeHolder = new SchemeHolder();
        public boolean edited;
        public boolean saved;
        public boolean schemeListMode;

        public SchemeHolder getSchemeHolder() {
            return schemeHolder;
        }

        /** A saved scheme goes back to the scheme list. */
        public void onSaveSuccess() {
            // Only list mode changes here; the edited and saved flags stay as they are.
            schemeListMode = true;
        }

        public void setEdited(boolean edited) {
            this.edited = edited;
        }

        public void setSaved(boolean saved) {
            this.saved = saved;
        }

        public boolean isSchemeListMode() {
            return schemeListMode;
        }

        public void setSchemeListMode(boolean schemeListMode) {
            this.schemeListMode = schemeListMode;
        }
    }

    public static class SchemeHolder {
        /**
         * Null means no scheme is loaded; destroyClicker in OperateImpl sets it back to null.
         */
        public Scheme scheme;

        public Scheme getCurrentScheme() {
            return scheme;
        }

        public void setScheme(Scheme scheme) {
            this.scheme = scheme;
        }
    }

}
