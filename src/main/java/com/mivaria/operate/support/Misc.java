/*
 * Static helpers that close streams quietly, read a stream fully, and turn intents, bundles and
 * throwables into text for logs and reports. The intent converter uses the bundle converter for
 * its extras, and that one recurses into nested bundles.
 */
package com.mivaria.operate.support;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Misc {

    /** Closes quietly; null is allowed. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                AlLog.e(e, "close %s", closeable);
            }
        }
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] getBytesFromStream(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks; a 20000-byte stream takes reads of 8192, 8192 and 3616 bytes
        // before -1 ends the loop.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An intent as JSON: action, data, flags, component and extras; null for a null intent. */
    public static JSONObject toJSONObject(Intent intent) {
        if (intent == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("action", intent.getAction());
            json.put("data", intent.getDataString());
            json.put("flags", intent.getFlags());
            // When the intent has no component the key is left out rather than stored.
            if (intent.getComponent() != null) {
                json.put("component", intent.getComponent().flattenToShortString());
            }
            // With no extras the bundle converter gives null, and JSONObject.put with a null value
            // removes the key, so then there is no extras entry.
            json.put("extras", toJSONObject(intent.getExtras()));
        } catch (JSONException e) {
            AlLog.e(e, "toJSONObject");
        }
        return json;
    }

    private static JSONObject toJSONObject(Bundle bundle) throws JSONException {
        if (bundle == null) return null;
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested bundles become nested objects; every other value goes through
            // JSONObject.wrap.
            json.put(key, value instanceof Bundle ? toJSONObject((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }

    /** A readable text of a throwable (with its stack trace), an intent, a bundle or any object. */
    public static String toString(Object o) {
        if (o == null) return "null";
        // Throwables are checked first, so their stack trace text is returned instead of
        // toString().
        if (o instanceof Throwable) return Log.getStackTraceString((Throwable) o);
        try {
            if (o instanceof Intent) return String.valueOf(toJSONObject((Intent) o));
            if (o instanceof Bundle) return String.valueOf(toJSONObject((Bundle) o));
        } catch (JSONException e) {
            AlLog.e(e, "toString");
        }
        // Also the fallback for an intent or bundle whose conversion threw.
        return o.toString();
    }
}
