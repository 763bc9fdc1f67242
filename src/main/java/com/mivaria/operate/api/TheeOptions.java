/*
 * Holds SDK configuration built through Builder, whose fields the constructor copies. The
 * passthroughs map is static and shared by every instance; it is filled by the static
 * addPassthrough and by each build. getOrientation prefers the current activity's requested
 * orientation over the configured one, and isPortrait derives from it, so both can change while
 * the app runs. compatNotchEnabled is the only instance field that can be changed after build, via
 * resetCompatNotch.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;

import java.util.HashMap;
import java.util.Map;

public class TheeOptions {

    public static final String KEY_ANDROID_ID = "android_id";

    public static final String KEY_OAID = "oaid";

    /**
     * Nothing here removes entries. Each construction adds its builder's pairs, later builds
     * overwrite equal keys, and passthrough() returns this same mutable map.
     */
    public static final Map<String, String> passthroughs = new HashMap<>();

    public final Context appContext;
    public final boolean debugEnabled;

    public final String gameId;

    public final int orientation;

    public final boolean checkEnabled;

    public boolean compatNotchEnabled;

    /**
     * Null keys or values are skipped. Unlike Builder.addPassthrough, an empty key is accepted
     * here.
     */
    public static void addPassthrough(String key, String value) {
        if (key != null && value != null) {
            passthroughs.put(key, value);
        }
    }

    public TheeOptions(Builder builder) {
        this.appContext = builder.appContext;
        this.debugEnabled = builder.debugEnabled;
        this.orientation = builder.orientation;
        this.gameId = builder.gameId;
        this.compatNotchEnabled = builder.compatNotchEnabled;
        this.checkEnabled = builder.checkEnabled;
        // Copies into the shared static map rather than a per-instance one.
        passthroughs.putAll(builder.passthroughs);
    }

    public boolean compatNotch() {
        return compatNotchEnabled;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameId() {
        return gameId;
    }

    public int getOrientation() {
        // With a current activity, its requested orientation is returned as-is, even outside the
        // four values Builder accepts; for example SCREEN_ORIENTATION_UNSPECIFIED (-1). The
        // configured value is used only when no activity is available.
        Activity activity = OperateProvider.getInstance().getActivity();
        if (activity == null) {
            return orientation;
        }
        return activity.getRequestedOrientation();
    }

    public boolean isCheckEnable() {
        return checkEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isPortrait() {
        int orientation = getOrientation();
        // Only portrait (1) and sensor portrait (7) count. The default landscape (0) and every
        // other value, including reverse portrait, give false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public Map<String, String> passthrough() {
        return passthroughs;
    }

    public void resetCompatNotch(boolean compatNotchEnabled) {
        this.compatNotchEnabled = compatNotchEnabled;
    }

    public static class Builder {
        public Context appContext;
        public boolean debugEnabled;
        public int orientation;
        public String gameId;
        public boolean compatNotchEnabled;
        public boolean checkEnabled;

        public Map<String, String> passthroughs = new HashMap<>();

        /**
         * Keeps only the application context, so a passed activity is not retained. A null context
         * leaves appContext null.
         */
        public Builder(Context context) {
            if (context != null) {
                this.appContext = context.getApplicationContext();
            }
            // Defaults are debug off, landscape and check on. gameId stays null and compatNotch
            // false until set.
            resetDefaults();
        }

        public Builder addPassthrough(String key, String value) {
            // TextUtils.isEmpty rejects null and empty keys, and null values are also dropped.
            if (!TextUtils.isEmpty(key) && value != null) {
                passthroughs.put(key, value);
            }
            return this;
        }

        public TheeOptions build() {
            return new TheeOptions(this);
        }

        public Builder compatNotch(boolean compatNotchEnabled) {
            this.compatNotchEnabled = compatNotchEnabled;
            return this;
        }

        public Builder setCheckEnable(boolean enable) {
            this.checkEnabled = enable;
            return this;
        }

        public Builder setDebugEnabled(boolean isEnabled) {
            this.debugEnabled = isEnabled;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Values other than the four accepted constants are ignored and the previous value
            // stays; for example setOrientation(-1) right after construction keeps landscape.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }

            return this;
        }

        public final void resetDefaults() {
            this.debugEnabled = false;
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            this.checkEnabled = true;
        }

        public final boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
    }

    @Override
    public String toString() {
        // The printed passthrough map is the shared static one, so it includes entries from other
        // builds and static additions.
        return "TheeOptions{" +
                "mAppContext=" + appContext +
                ", mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameId='" + gameId + '\'' +
                ", mCompatNotch=" + compatNotchEnabled +
                ", mCheckEnable=" + checkEnabled +
                ", mPassthrough=" + passthroughs +
                '}';
    }
}
