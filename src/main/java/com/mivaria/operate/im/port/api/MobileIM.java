/*
 * A static front over the IMContext singleton: each method hands its call straight to it.
 * Initializer collects the application context, the options and the media, then passes itself to
 * IMContext.init, which reads them through its getters. isInitialized reports whether IMContext
 * counts itself as configured.
 */
package com.mivaria.operate.im.port.api;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;

/**
 * Entry point of the IM client: set it up once with an {@link Initializer}, then switch users,
 * resume the connection and listen for pushed messages.
 */
public class MobileIM {

    public static boolean isInitialized() {
        return IMContext.getInstance().isConfigured();
    }

    public static void resume() {
        IMContext.getInstance().startService();
    }

    public static void setUser(String uid, String token) {
        IMContext.getInstance().changeUid(uid, token);
    }

    public static void addMessageListener(OnMessageReceiverListener listener) {
        IMContext.getInstance().addMessageReceiverListener(listener);
    }

    public static void removeMessageListener(OnMessageReceiverListener listener) {
        IMContext.getInstance().removeMessageReceiverListener(listener, false);
    }

    public static void setSocketStateListener(OnSocketStateListener listener) {
        IMContext.getInstance().setSocketStateListener(listener);
    }

    public static class Initializer {
        private final Context context;
        /**
         * Defaults, so init works without setOptions or setMedia.
         */
        private IMOptions options = new IMOptions();
        private IMMedia media = new IMMedia();

        public Initializer(Activity activity) {
            // Only the application context is kept, so the builder does not hold the activity
            // after it finishes.
            this.context = activity.getApplicationContext();
        }

        public Initializer setOptions(IMOptions options) {
            // Stored as given; a null here is what getEnvironment will return.
            this.options = options;
            return this;
        }

        public Initializer setMedia(IMMedia media) {
            this.media = media;
            return this;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Returns the options set above, or the default IMOptions.
         */
        public IMOptions getEnvironment() {
            return options;
        }

        /**
         * Returns the media set above, or the default IMMedia.
         */
        public IMMedia getAccount() {
            return media;
        }

        public void init() {
            IMContext.getInstance().init(this);
        }
    }
}
