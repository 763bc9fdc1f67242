/*
 * Collects a failure report by chaining setters that write string values into one JSON object,
 * under fixed keys (message, code, data, extra, intent, error, source, activity) or keys the
 * caller chooses, and keeps a separate subject string. report() then logs the report and posts the
 * subject and the serialized data along with the provider's common parameters. Many setters are
 * aliases that forward to one writer, so a later call for the same key replaces the earlier value.
 * Nothing is posted while the subject is still empty.
 */
package com.mivaria.operate.report;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A diagnostic report of something that went wrong (subject, message, code, the intent or
 * exception involved, extras), sent to the server ({@code log-exception}). Callers use two naming
 * styles (subject(..) / setSubject(..)); both set the same fields.
 */
public class OpeExpReport {

    /**
     * Empty by default, which makes report() skip the post until a subject is set.
     */
    public String subject = "";
    /**
     * Every value stored here is a string; nested JSON such as an intent or extras is kept as its
     * serialized text.
     */
    public final JSONObject data = new JSONObject();

    public OpeExpReport() {
    }

    /**
     * The writer behind every setter: null becomes an empty string, so the key is still present. A
     * JSONException is swallowed and the report keeps its earlier contents.
     */
    public OpeExpReport put(String key, String value) {
        try {
            data.put(key, value == null ? "" : value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    // the subject of the report
    public OpeExpReport type(String subject) {
        // Replaces any earlier subject; every subject alias below ends here.
        this.subject = subject;
        return this;
    }

    public OpeExpReport name(String subject) {
        return type(subject);
    }

    public OpeExpReport event(String subject) {
        return type(subject);
    }

    public OpeExpReport setSubject(String subject) {
        return type(subject);
    }

    public OpeExpReport setName(String subject) {
        return type(subject);
    }

    public OpeExpReport setEvent(String subject) {
        return type(subject);
    }

    public OpeExpReport setKey(String subject) {
        return type(subject);
    }

    public OpeExpReport setAction(String subject) {
        return type(subject);
    }

    public OpeExpReport message(String message) {
        return put("message", message);
    }

    public OpeExpReport setMessage(String message) {
        return message(message);
    }

    public OpeExpReport code(int code) {
        // Stored as text, e.g. code 404 becomes "404".
        return put("code", String.valueOf(code));
    }

    public OpeExpReport setCode(int code) {
        return code(code);
    }

    public OpeExpReport data(String value) {
        return put("data", value);
    }

    public OpeExpReport extra(String key, String value) {
        return put(key, value);
    }

    public OpeExpReport setExtra(JSONObject extra) {
        // A null extras object is recorded as an empty string; otherwise its JSON text goes in as
        // one string value under extra.
        return put("extra", extra == null ? "" : extra.toString());
    }

    public OpeExpReport intent(Intent intent) {
        // Misc.toJSONObject gives null only for a null intent, which is then stored as an empty
        // string.
        JSONObject json = Misc.toJSONObject(intent);
        return put("intent", json == null ? "" : json.toString());
    }

    public OpeExpReport setIntent(Intent intent) {
        return intent(intent);
    }

    public OpeExpReport error(Throwable error) {
        // Stores the stack trace text from Misc.toString; a null throwable gives the text "null".
        return put("error", Misc.toString(error));
    }

    public OpeExpReport error(String error) {
        return put("error", error);
    }

    public OpeExpReport setError(Throwable error) {
        return error(error);
    }

    public OpeExpReport exception(Exception e) {
        return error(e);
    }

    public OpeExpReport setException(Exception e) {
        return error(e);
    }

    public OpeExpReport source(String source) {
        return put("source", source);
    }

    public OpeExpReport activityName(String name) {
        return put("activity", name);
    }

    public OpeExpReport page(String name) {
        return activityName(name);
    }

    public OpeExpReport setPage(String name) {
        return activityName(name);
    }

    public OpeExpReport activity(Activity activity) {
        // Only the simple class name is kept, e.g. an activity of class com.x.PayActivity gives
        // PayActivity.
        return activityName(activity == null ? "" : activity.getClass().getSimpleName());
    }

    public OpeExpReport setActivity(Activity activity) {
        return activity(activity);
    }

    /** Sends the report; nothing is sent before the SDK has a context. */
    public void report() {
        // Logged before the checks, so a report that is not sent still shows in the log.
        AlLog.e("[EXP] %s %s", subject, data);
        if (TextUtils.isEmpty(subject) || !OperateProvider.getInstance().isContextReady()) {
            return;
        }
        // The provider's common parameters are the base of the body; subject and data are added to
        // that map.
        ChainedMap<String, String> params = OperateProvider.getInstance().getParams();
        params.put("subject", subject);
        params.put("data", data.toString());
        // The request is built and committed here; this method does not observe its outcome.
        Request.post().api(ApiProvider.buildApi("log-exception")).body(params).commit();
    }

    public void send() {
        // Alias of report() for callers of the other naming style.
        report();
    }
}
