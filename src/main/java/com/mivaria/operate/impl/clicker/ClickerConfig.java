/*
 * Reads the clicker section of the game tool config. Flat fields come from the top level, the
 * sizes and radii from the nested spot_ext object, and the spots array is copied into a list.
 * Missing keys fall back to 0, and a missing spot_ext becomes an empty object.
 */
package com.mivaria.operate.impl.clicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Clicker settings of the game tool config
 */
public class ClickerConfig {
    public int spotKept;
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;
    public JSONObject spotExt;
    /** The user's saved schemes. */
    public final List<JSONObject> spots = new ArrayList<>();
    public int pretendMode;

    public ClickerConfig(JSONObject json) {
        spotKept = json.optInt("spot_kept");
        pretendMode = json.optInt("pretend_mode");
        spotExt = json.optJSONObject("spot_ext");
        // A non-null spotExt lets the reads below, and any later user of the field, skip a null
        // check.
        if (spotExt == null) {
            spotExt = new JSONObject();
        }
        spotRadius = spotExt.optDouble("spot_radius", 0);
        spotOutRadius = spotExt.optInt("spot_out_radius");
        textSize = spotExt.optInt("text_size");
        largeTextSize = spotExt.optInt("large_text_size");
        JSONArray list = json.optJSONArray("spots");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not objects are skipped, so spots can end up shorter than the
                // array.
                if (item != null) {
                    spots.add(item);
                }
            }
        }
    }
}
