package com.mivaria.operate.impl.clicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * One spot of a scheme: a touch sampled at a time, with its action and position. Its string
 * form is the JSON object, so a list of spots reads back as a JSON array.
 */
public class TouchEvent {
    public final JSONObject json;
    public final long sampleAt;
    public final int action;
    public final double x;
    public final double y;
    /** 1 = a tap (counted as a point of the scheme). */
    public final int type;

    public TouchEvent(JSONObject json) {
        // A null json becomes an empty object, so every field takes its default and the string
        // form is "{}".
        this.json = json != null ? json : new JSONObject();
        this.sampleAt = this.json.optLong("sample_at");
        this.action = this.json.optInt("action");
        this.x = this.json.optDouble("x", 0);
        this.y = this.json.optDouble("y", 0);
        // When type is absent it falls back to action. Example: [120, 1, 30.5, 40] gives action 1
        // and type 1.
        this.type = this.json.optInt("type", action);
    }

    /** The compact form of record schemes: [sample_at, action, x, y]. */
    public TouchEvent(JSONArray array) {
        this(toObject(array));
    }

    public static JSONObject toObject(JSONArray array) {
        JSONObject json = new JSONObject();
        if (array != null) {
            try {
                json.put("sample_at", array.optLong(0));
                json.put("action", array.optInt(1));
                json.put("x", array.optDouble(2, 0));
                json.put("y", array.optDouble(3, 0));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // The string form is the wrapped JSON, including keys that are not read into fields.
        return json.toString();
    }
}
