/*
 * Entry point that the host calls by method name. invoke dispatches init, destroy, clicker
 * teardown, the speed-up state query, a floater hide and creation of the JS bridge. Initialization
 * chains two asynchronous steps: the impl provider's init, then the game tool config fetch. After
 * the fetch, the floater and speed-up engine are set up if a game activity is known. ImplNative is
 * the object exposed to the web page; each call parses a JSON request, acts on the GameTool
 * singleton and returns a JSON string. Long-running actions report back later through the host
 * Callback.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.message.review.DownloadGameWindow;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Entry of the implementation apk: the host drives it through {@link IOperate#invoke}
 */
public class OperateImpl implements IOperate {
    public OperateImpl() {
    }

    @Override
    public Object invoke(Args args) {
        AlLog.v("[IMPL] invoke %s", args);
        // An unknown method name is logged and returns null, the same value the void actions
        // return.
        switch (args.method()) {
            case "initImpl":
                initImpl(args.activity(), args.callback());
                return null;
            case "destroyImpl":
                destroyImpl(args.activity());
                return null;
            case "destroyClicker":
                destroyClicker();
                return null;
            case "getSpeedupState":
                return speedupState();
            // This case only requests a hide; it never shows the window.
            case "forceShowHideFloatWindow":
                GameTool.getInstance().getFloater().requestHide();
                return null;
            case "newImplNative":
                return new ImplNative(args.callback());
            default:
                AlLog.v("[IMPL] method '%s' not support", args.method());
                return null;
        }
    }

    /** Loads the impl's data (config, user, messages, banner), then the game tools; 0 = ok. */
    public final void initImpl(final Activity activity, final Callback callback) {
        final ImplOpeProvider provider = ImplOpeProvider.getInstance();
        // The time machine is started before init begins, so it is started even when init later
        // fails.
        provider.getTimeMachine().start();
        provider.init(result -> {
            final GameTool tool = GameTool.getInstance();
            tool.getProvider().fetchConfig(conf -> {
                // The activity passed by the host is used first; the provider's game activity is
                // the fallback when it is null.
                Activity game = activity != null ? activity : provider.getGameActivity();
                // Without a successful config or without any activity, the floater and speed-up
                // setup are skipped, but the download window is still hidden and the callback
                // still fires.
                if (conf.success() && game != null) {
                    tool.getFloater().setup(game, conf.data().floaterConfig);
                    tool.getSpeedup().initEngine(game);
                }
                DownloadGameWindow.hideWindow();
                if (callback != null) {
                    // The code reflects provider init only, not the config fetch. Success gives 0,
                    // and a failure passes its own code. A failure whose code is 0 becomes 1, so
                    // it never reads as success.
                    callback.onResult(result.success() ? 0 : (result.code() != 0 ? result.code() : 1));
                }
            });
        });
    }

    public final void destroyImpl(Activity activity) {
        ImplOpeProvider provider = ImplOpeProvider.getInstance();
        provider.getMessageController().discard();
        DownloadGameWindow.showWindow();
        GameTool tool = GameTool.getInstance();
        // Speed is reset only when an activity is given and a config was fetched; otherwise only
        // the messages, the download window and the floater are handled.
        if (activity != null && tool.getProvider().getConfigModel() != null) {
            tool.getSpeedup().resetSpeed(activity);
        }
        tool.getFloater().requestHide();
    }

    public final void destroyClicker() {
        GameTool tool = GameTool.getInstance();
        tool.getScreenshotManager().dismissDialogs();
        // After this, getCurrentScheme returns null until a later setScheme.
        tool.getClicker().getSchemeHolder().setScheme(null);
    }

    /**
     * The object always carries both keys; before a config arrives they read false and the empty
     * string.
     */
    public final JSONObject speedupState() {
        JSONObject state = new JSONObject();
        GameToolConf conf = GameTool.getInstance().getProvider().getConfigModel();
        SpeedupConfig config = conf != null ? conf.speedupConfig : null;
        try {
            state.put("speedup_enabled", config != null && config.enabled);
            state.put("speedup_badge_icon", config != null ? config.badgeIcon : "");
        } catch (JSONException ignored) {
        }
        return state;
    }

    /**
     * <p>
     * The game tools' JS API ("gameToolNativeApi"): {"name": action, "params": {...}}; results of
     * asynchronous actions come back through the callback as {methodName, args[]}
     */
    public static class ImplNative implements IOperateNative {
        public final Callback callback;

        public ImplNative(Callback callback) {
            this.callback = callback;
        }

        @Override
        @JavascriptInterface
        public String name() {
            return "gameToolNativeApi";
        }

        @Override
        @JavascriptInterface
        public String invoke(String json) {
            JSONObject result = new JSONObject();
            try {
                JSONObject request = new JSONObject(json);
                JSONObject params = request.optJSONObject("params");
                // A request without params uses an empty object, so every opt call below falls
                // back to its default.
                if (params == null) {
                    params = new JSONObject();
                }
                // The activity is looked up on each call, not kept between calls.
                Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
                GameTool tool = GameTool.getInstance();
                // getSpeedup creates the engine on the first bridge call if initImpl has not done
                // so yet.
                Speedup speedup = tool.getSpeedup();
                Floater floater = tool.getFloater();
                switch (request.optString("name")) {
                    case "initSpeedup":
                        result.put("ok", speedup.initEngine(activity));
                        break;
                    case "startSpeedup":
                        // Start, stop, rate update and minimal mode answer later through callback;
                        // the JSON returned for them is {}.
                        speedup.startSpeedUp(activity, params, params.optJSONObject("rate"), callback);
                        break;
                    case "stopSpeedup":
                        speedup.stopSpeedup(activity, params, callback);
                        break;
                    case "updateSpeedRate":
                        speedup.updateSpeedRate(activity, params, params.optJSONObject("rate"), callback);
                        break;
                    case "enterMinimalMode":
                        speedup.enterMinimalMode(activity, params, callback);
                        break;
                    case "exitMinimalMode":
                        speedup.exitMinimalMode(activity, params, callback);
                        break;
                    case "setScheme": {
                        JSONObject schemeJson = params.optJSONObject("scheme");
                        Scheme scheme = null;
                        // A full scheme object comes first. Otherwise a type alone, such as
                        // TYPE_CLICK 1 or TYPE_RECORD 2, creates a fresh scheme. With neither, the
                        // current scheme is cleared to null.
                        if (schemeJson != null) {
                            scheme = new Scheme();
                            scheme.parse(schemeJson);
                        } else if (params.has("type")) {
                            scheme = new Scheme();
                            scheme.init(params.optInt("type"));
                        }
                        tool.getClicker().getSchemeHolder().setScheme(scheme);
                        // listMode reads false when absent, so a setScheme call without it turns
                        // list mode off.
                        tool.getClicker().setSchemeListMode(params.optBoolean("listMode"));
                        // The scheme is echoed by parsing its string form back into a JSON object;
                        // JSONObject.NULL serialises as null.
                        result.put("scheme", scheme == null ? JSONObject.NULL : new JSONObject(String.valueOf(scheme)));
                        break;
                    }
                    case "saveScheme":
                        SchemeManage.saveScheme(params, callback, null, params.optBoolean("showToast"),
                                params.optBoolean("inject", true));
                        break;
                    case "deleteScheme":
                        SchemeManage.deleteScheme(params.optInt("id"), params, callback);
                        break;
                    case "saveGlobalConfig":
                        SchemeManage.saveGlobalConfig(params.optJSONObject("bundle"), params, callback);
                        break;
                    case "reportExecution":
                        SchemeManage.reportExecution(params.optInt("id"), params.optLong("duration"));
                        break;
                    case "takeScreenshot":
                        // The callback targets are stored first, so the dialog shown next can
                        // report to them.
                        tool.getScreenshotManager().setCallbackParams(params.optJSONObject("methodNames"),
                                params.optString("url"), callback);
                        // The dialog is shown on the UI thread because JavaScript interface calls
                        // arrive on a background thread.
                        activity.runOnUiThread(() -> tool.getScreenshotManager().showControlDialog());
                        break;
                    case "takePendingResult":
                        result.put("result", com.mivaria.operate.impl.clicker.ScreenshotManager.takePendingResult());
                        break;
                    case "getFloatWindowSwitch":
                        result.put("enabled", floater.isSwitchEnabled());
                        result.put("permission", Floater.hasOverlayPermission(activity));
                        break;
                    case "setFloatWindowSwitch":
                        // Turning the switch on also checks the overlay permission and returns the
                        // answer; turning it off adds no permission key.
                        floater.setSwitchEnabled(params.optBoolean("enabled"));
                        if (params.optBoolean("enabled")) {
                            result.put("permission", Floater.checkOverlayPermission(activity));
                        }
                        break;
                    default:
                        // An unknown action name gets an error field rather than an exception.
                        result.put("error", "unknown action");
                        break;
                }
            } catch (JSONException e) {
                AlLog.e(e, "[IMPL] native api error: %s", e.getMessage());
            }
            return result.toString();
        }
    }
}
