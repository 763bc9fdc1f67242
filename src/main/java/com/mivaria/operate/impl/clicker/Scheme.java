/*
 * Holds one clicker scheme and fills it either from local defaults or from a server JSON answer.
 * init seeds a fresh scheme from the shared ClickerConfig. parse, reached directly or through
 * load, reads the fields from JSON, takes spot kept and spot extras from the live config when one
 * exists, and rebuilds the spots list as TouchEvent objects. Record schemes (type 2) use fixed
 * spot sizes and may carry their spots as a Base64 deflate string that SchemeManage.decompress
 * unpacks. toString writes the fields back as JSON text with the same keys parse reads, and
 * SchemeManage sends most of them as save parameters.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scheme implements ResponseModel {
    /**
     * Sets fields on an existing Scheme in place rather than making a new one; build returns that
     * same instance, so edits made through the builder are seen by every holder of the scheme.
     */
    public static class Builder {
        public final Scheme scheme;

        public Builder(Scheme scheme) {
            this.scheme = scheme;
        }

        public Builder withId(int id) {
            scheme.id = id;
            return this;
        }

        public Builder withRepeat(int reported) {
            scheme.repeat = reported;
            return this;
        }

        public Builder withSpotKept(int kept) {
            scheme.spotKept = kept;
            return this;
        }

        public Builder withTimeStrategy(int reported) {
            scheme.timeStrategy = reported;
            return this;
        }

        public Builder withType(int type) {
            scheme.type = type;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            scheme.displayName = displayName;
            return this;
        }

        public Builder withTimeDelay(String timeDelay) {
            scheme.timeDelay = timeDelay;
            return this;
        }

        public Builder withRepeating(boolean repeating) {
            scheme.repeating = repeating;
            return this;
        }

        public Builder withSpotRadius(double spotRadius) {
            scheme.spotRadius = spotRadius;
            return this;
        }

        public Scheme build() {
            return scheme;
        }
    }

    /**
     * Radius used to draw spots; 13.5 for record schemes, otherwise taken from the clicker config
     * in init or from spot_radius in spotExt in parse.
     */
    public double spotRadius;
    public int spotOutRadius;
    /**
     * Set only by parse, from single_duration inside the answer's spot_ext text; parse also writes
     * that value into spotExt.
     */
    public String singleDuration;
    /**
     * init shares the config's own object here, while parse stores a reparsed copy, so later
     * writes such as single_duration do not reach ClickerConfig.
     */
    public JSONObject spotExt;

    public int id;
    public int timeStrategy;
    public String desc;
    public String snapshot;
    /**
     * parse sets repeating to true for any non-zero value, e.g. repeat 3 gives true and 0 gives
     * false.
     */
    public int repeat;
    public int repeatInt;
    public int sourceSchemeId;
    public int prevSchemeId;
    public int prevSchemeType;
    public int execCount;
    public String sourceSchemeName;
    public String prevSchemeName;
    public int level;
    public int sourceSchemeType;
    public String shareCode;
    /**
     * Delay as hours:minutes:seconds text, e.g. 1:30:5; parse splits it into the three delay
     * fields below.
     */
    public String timeDelay;
    public boolean repeating;

    /**
     * Filled only when timeDelay has exactly three segments; otherwise they keep their previous
     * values.
     */
    public int delayHours;
    public int delayMinutes;
    public int delaySeconds;

    /**
     * 1 selects the click display name and 2 the record sizes, display name and compact spot
     * encoding.
     */
    public int type;

    public String displayName;
    public int spotKept;

    public int textSize;
    public int largeTextSize;

    /**
     * parse appends to this list and never clears it, so parsing twice into one object doubles the
     * spots.
     */
    public List<TouchEvent> spots = new ArrayList<>();

    /**
     * timeStrategy starts at 1 and timeDelay at 0:0:0, the same three-part form parse splits.
     */
    public void init(int type) {
        this.type = type;
        this.timeStrategy = 1;

        ClickerConfig clicker = GameTool.getInstance()
                .getProvider()
                .getConfigModel().clicker;

        // record schemes use fixed spot sizes
        boolean isRecordType = type == 2;
        this.spotKept = clicker.spotKept;
        this.spotRadius = isRecordType? 13.5d : clicker.spotRadius;
        this.spotOutRadius = isRecordType? 15 : clicker.spotOutRadius;
        this.textSize = isRecordType? 17 : clicker.textSize;
        this.largeTextSize = isRecordType? 15 : clicker.largeTextSize;
        this.spotExt = clicker.spotExt;
        // The default name is formatted with the config's spots count plus one, e.g. 3 entries
        // give 4; any type other than 1 takes the record name.
        this.displayName = DLLRes.getString(
                Res.string(type == 1 ? "thee_ope_clicker_click_display_name_default" : "thee_ope_clicker_record_display_name_default"),
                new Object[]{GameTool.getInstance().getProvider()
                        .getConfigModel().clicker.spots.size() + 1}
        );

        this.timeDelay = "0:0:0";
    }


    /**
     * Decided only by the JSONLint checks on the body's code and result fields; the HTTP code
     * argument is not used.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    /**
     * Numeric fields are read with optString and parseInt, so quoted and bare numbers both work,
     * while a present but non-numeric value throws NumberFormatException out of parse. Absent keys
     * leave id, type, repeat, repeatInt and timeStrategy unchanged.
     */
    @Override
    public void parse(JSONObject json) {
        if(!TextUtils.isEmpty(json.optString("id"))) {
            this.id = Integer.parseInt(json.optString("id"));
        }

        if(!TextUtils.isEmpty(json.optString("type"))) {
            this.type = Integer.parseInt(json.optString("type"));
        }

        // These fields are overwritten on every parse; a missing key gives an empty string or 0,
        // and share_code falls back to a fixed placeholder.
        this.displayName = json.optString("display_name");
        this.desc = json.optString("desc");
        this.snapshot = json.optString("snapshot");
        this.sourceSchemeId = json.optInt("source_scheme_id");
        this.prevSchemeId = json.optInt("prev_scheme_id");
        this.prevSchemeType = json.optInt("prev_scheme_type");
        this.sourceSchemeName = json.optString("source_scheme_name");
        this.prevSchemeName = json.optString("prev_scheme_name");
        this.level = json.optInt("level");
        this.sourceSchemeType = json.optInt("source_scheme_type");
        this.execCount = json.optInt("exec_count", 0);
        this.shareCode = json.optString("share_code", "share_code_fallback");

        if(!TextUtils.isEmpty(json.optString("repeat"))) {
            this.repeat = Integer.parseInt(json.optString("repeat"));
        }
        this.repeating = repeat != 0;

        if(!TextUtils.isEmpty(json.optString("repeat_int"))) {
            this.repeatInt = Integer.parseInt(json.optString("repeat_int"));
        }

        if(!TextUtils.isEmpty(json.optString("time_strategy"))) {
            this.timeStrategy = Integer.parseInt(json.optString("time_strategy"));
        }

        this.timeDelay = json.optString("time_delay");
        // A value with other than three colon parts, e.g. 90, is kept as text but leaves the delay
        // fields untouched; a non-numeric part is logged, and parts before it stay set, e.g. 1:x:5
        // sets only delayHours.
        if(!TextUtils.isEmpty(this.timeDelay)) {
            String[] segments = this.timeDelay.split(":");
            if(segments.length == 3) {
                try {
                    this.delayHours = Integer.parseInt(segments[0]);
                    this.delayMinutes = Integer.parseInt(segments[1]);
                    this.delaySeconds = Integer.parseInt(segments[2]);
                } catch (NumberFormatException e) {
                    AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                }
            }
        }

        GameToolConf config = GameTool.getInstance()
                .getProvider().getConfigModel();
        ClickerConfig clicker;
        // With a live config, its spot kept and extras win over the answer's values, and the
        // extras are copied by reparsing their text; only without a config are spot_kept and
        // spot_ext read from the answer.
        if(config != null) {
            clicker = config.clicker;
            this.spotKept = clicker.spotKept;
            this.spotExt = clicker.spotExt;
            if(this.spotExt != null) {
                try {
                    this.spotExt = new JSONObject(this.spotExt.toString());
                } catch (JSONException e) {
                    AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                }
            }
        } else {
            if(!TextUtils.isEmpty(json.optString("spot_kept"))) {
                this.spotKept = Integer.parseInt(json.optString("spot_kept"));
            }
            this.spotExt = json.optJSONObject("spot_ext");
        }

        // single_duration always comes from the answer's spot_ext, even when spotExt itself came
        // from the config.
        String spotExtString = json.optString("spot_ext");
        if(!TextUtils.isEmpty(spotExtString)) {
            DLLJson localScriptNode = new DLLJson(spotExtString);
            String single_duration = localScriptNode.getString("single_duration");
            this.singleDuration = single_duration;
            DLLJson.putValue(this.spotExt, "single_duration", single_duration);
        }

        // Sizes follow spotExt, so with a config they come from the config's extras, not the
        // answer's; record type still forces the fixed sizes, and a null spotExt leaves the sizes
        // unchanged.
        if(this.spotExt != null) {
            boolean isRecordType = this.type == 2;
            this.spotRadius = isRecordType? 13.5d : this.spotExt.optDouble("spot_radius");
            this.spotOutRadius = isRecordType? 15 : this.spotExt.optInt("spot_out_radius");
            this.textSize = isRecordType? 17 : this.spotExt.optInt("text_size");
            this.largeTextSize = isRecordType? 15 : this.spotExt.optInt("large_text_size");
        }

        // spots may arrive as a real JSON array or as text; record text is first unpacked by
        // decompress, which returns null on bad data, and isEmpty then skips it.
        JSONArray spotsJson = json.optJSONArray("spots");
        if(spotsJson == null) {
            String spots = json.optString("spots");
            if(this.type == 2) {
                spots = SchemeManage.decompress(spots);
            }
            if (!TextUtils.isEmpty(spots)) {
                try {
                    spotsJson = new JSONArray(spots);
                } catch (JSONException e) {
                    AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                }
            }
        }

        // An object at index 0 or a click type selects object form; otherwise record spots are
        // read in the [sample_at, action, x, y] form built by SchemeManage.encodeSpots. Any other
        // type whose first element is not an object adds no spots.
        if(spotsJson != null && spotsJson.length() > 0) {
            if(spotsJson.optJSONObject(0) != null
                    || this.type == 1) {
                for(int i = 0; i < spotsJson.length(); i++) {
                    spots.add(new TouchEvent(spotsJson.optJSONObject(i)));
                }
            } else if(this.type == 2) {
                // record spots are stored as compact arrays
                for(int i = 0; i < spotsJson.length(); i++) {
                    spots.add(new TouchEvent(spotsJson.optJSONArray(i)));
                }
            }
        }
    }

    public void load(JSONObject json) {
        this.parse(json);
    }

    /**
     * Hand-built JSON using the keys parse reads, so the text can be parsed back; id through
     * spot_kept are written as quoted strings, which parse accepts through optString. spot_ext and
     * spots use their own toString, so the spots text is the list of each TouchEvent's text.
     */
    @Override
    public String toString() {
        return "{" +
                "\"id\":\"" + id +
                "\",\"type\":\"" + type +
                "\",\"display_name\":\"" + (displayName != null ? displayName : "") +
                "\",\"desc\":\"" + (desc != null ? desc : "") +
                "\",\"snapshot\":\"" + (snapshot != null ? snapshot : "") +
                "\",\"repeat\":\"" + repeat +
                "\",\"repeat_int\":\"" + repeatInt +
                "\",\"time_strategy\":\"" + timeStrategy +
                "\",\"time_delay\":\"" + timeDelay +
                "\",\"spot_kept\":\"" + spotKept +
                "\",\"source_scheme_id\":" + sourceSchemeId +
                ",\"prev_scheme_type\":" + prevSchemeType +
                ",\"prev_scheme_id\":" + prevSchemeId +
                ",\"source_scheme_name\":\"" + (sourceSchemeName != null ? sourceSchemeName : "") +
                "\",\"prev_scheme_name\":\"" + (prevSchemeName != null ? prevSchemeName : "") +
                "\",\"level\":" + level +
                ",\"source_scheme_type\":" + sourceSchemeType +
                ",\"exec_count\":" + execCount +
                ",\"share_code\":\"" + shareCode +
                "\",\"spot_ext\":" + spotExt +
                ",\"spots\":" + spots +
                "}";
    }
}
