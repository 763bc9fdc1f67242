/*
 * Holds the speed-up settings read from a JSON object, along with the user's last speed-up state.
 * The constructor copies each key into a public field once; nothing is validated or written back.
 * The nested InitType is filled the same way from the "init_type" object.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * <p>
 * Speed-up settings of the game tool config, and the user's last speed-up state
 */
public class SpeedupConfig {
    public boolean enabled;
    public String badgeIcon;
    public String name;
    public int engine;
    public String arm64Value;
    public String armv7Value;
    public String soName;
    public InitType initType;
    public double rateFactor;
    public double rateScale;
    public double rate;
    public double speedUpRate;
    public double speedDownRate;
    public boolean isSpeedUp;
    public boolean open;
    public boolean minimal;

    public SpeedupConfig(JSONObject json) {
        enabled = json.optBoolean("enabled");
        badgeIcon = json.optString("badge_icon");
        name = json.optString("name");
        engine = json.optInt("engine");
        arm64Value = json.optString("arm64_value");
        armv7Value = json.optString("armv7_value");
        // soName is the only string that defaults to null when its key is absent; the other string
        // keys fall back to optString's empty string.
        soName = json.optString("so_name", null);
        JSONObject init = json.optJSONObject("init_type");
        // A missing or non-object "init_type" still yields an InitType, built from an empty
        // object, so initType is never null and its fields read 0 and empty strings.
        initType = new InitType(init != null ? init : new JSONObject());
        // Absent rate keys default to 1, except rateScale, which defaults to 2. isSpeedUp defaults
        // to true, while the other missing booleans read false and a missing engine reads 0.
        rateFactor = json.optDouble("rate_factor", 1);
        rateScale = json.optDouble("rate_scale", 2);
        rate = json.optDouble("rate", 1);
        speedUpRate = json.optDouble("speed_up_rate", 1);
        speedDownRate = json.optDouble("speed_down_rate", 1);
        isSpeedUp = json.optBoolean("is_speed_up", true);
        open = json.optBoolean("open");
        minimal = json.optBoolean("minimal");
    }

    public static class InitType {
        public int mode;
        public String type;
        public String libName;
        public String methodKey;

        public InitType(JSONObject json) {
            mode = json.optInt("mode");
            type = json.optString("type");
            libName = json.optString("lib_name");
            methodKey = json.optString("method_key");
        }
    }
}
