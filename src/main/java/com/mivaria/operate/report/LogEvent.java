package com.mivaria.operate.report;

import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trace of what the SDK did (launching intents, results it got back): written to the log, and
 * a built entry is sent as the event "sdk_log".
 */
public class LogEvent {

    public static final String EVENT = "sdk_log";

    public final JSONObject data = new JSONObject();

    public static void log(String format, Object... args) {
        AlLog.v("[LOG-EVENT] " + format, args);
    }

    public static LogEvent create() {
        return new LogEvent();
    }

    /**
     * A value JSON rejects, such as a NaN number, is dropped silently and the chain goes on.
     */
    public LogEvent put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * Always written to the log first, then sent as "sdk_log".
     */
    public void report() {
        log("%s", data);
        EventReport.send(EVENT, data);
    }
}
