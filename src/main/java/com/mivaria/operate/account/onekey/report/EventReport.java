/*
 * Sends trace messages to a fixed reporting endpoint as a Volley POST request with a JSON body.
 * send nests the messages under the current login session id and queues the request through
 * NetworkContext. Volley then calls getHeaders and getBody to build the request,
 * parseNetworkResponse to decode the reply and deliverResponse to log it.
 */
package com.mivaria.operate.account.onekey.report;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReport extends Request<String> {

    public static final String REPORT_URL = "https://report.example/trace/com.mivaria.qlogin/1.0/android/";

    public static final String CHARSET_UTF8 = "utf-8";

    public final JSONObject payload;

    public EventReport(final JSONObject payload) {
        // The error listener only prints the stack trace, so a failed send is never reported back
        // to the caller.
        super(Method.POST, REPORT_URL, error -> error.printStackTrace());
        this.payload = payload;
    }

    public static void send(JSONObject... data) {
        try {
            JSONArray applyArray = new JSONArray();
            for (int i = 0; i < data.length; i++) {
                // Messages keep their argument order in the array.
                applyArray.put(i, data[i]);
            }

            // The body takes the shape {"Msgs": {sessionId: {"onekey_report": [msg, ...]}}}, keyed
            // by the session id current when send is called.
            final JSONObject params = new JSONObject().
                put("Msgs", new JSONObject().
                    put(LoginContext.getInstance().getSessionId(), new JSONObject().
                        put("onekey_report", applyArray)));

            NetworkContext.addRequest(new EventReport(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // A request built with a null payload is sent with no body.
            if (payload == null) {
                return null;
            }

            return payload.toString().getBytes(CHARSET_UTF8);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", payload, CHARSET_UTF8);
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", Headers.userAgent());
        return headers;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response Content-Type header, with Volley's default when
            // none is given. An unsupported charset falls back to the platform default decoding.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(String response) {
        // Runs only for successful responses and logs the endpoint, the payload sent and the reply
        // text.
        AlLog.v("****** [report event] %s", REPORT_URL);
        AlLog.v("****** [report event] %s", String.valueOf(payload));
        AlLog.v("****** [report event] %s", response);
    }
}
