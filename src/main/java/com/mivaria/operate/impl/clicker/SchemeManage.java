/*
 * Sends the clicker's network calls and carries their results back to the calling page. Saving
 * gathers parameters from the scheme the clicker currently holds, posts them and, on success,
 * updates the held scheme and the clicker's edited and saved flags. Delete, global config and
 * execution report post simpler bodies. Each body starts from the device model's fields, and page
 * results go through invokeCallback as a method name plus a one-element args array. Record spots
 * are compacted, deflated and Base64 encoded by encodeSpots and compress, and decompress reverses
 * the last two steps when Scheme.parse reads them.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemeManage {
    /**
     * Endpoint URLs are joined onto the provider's apiStk base during class initialisation, so the
     * DLLImplApk singleton and its provider must be ready before this class is first used.
     */
    public static final String API_SAVE = DLLImplApk.singleton()
            .getProvider().apiStk() +
            "tool-clickerSave";
    public static final String API_DELETE = DLLImplApk.singleton()
            .getProvider().apiStk() +
            "tool-clickerDel";
    public static final String API_SAVE_GLOBAL_CONFIG = DLLImplApk.singleton()
            .getProvider().apiStk() +
            "tool-clickerSaveGlobalConfig";
    public static final String API_EXEC_REPORT = DLLImplApk.singleton()
            .getProvider().apiStk() +
            "tool-clickerExecReport";

    /**
     * Chunk size for the deflate and inflate loops and the starting size of their output buffers;
     * longer output is written in several chunks.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Reads the current scheme through the clicker's holder, so one must be set. A null desc
     * leaves the key out, snapshot is sent only when non-empty, and null names or spotExt are sent
     * as the text null by String.valueOf.
     */
    public static HashMap<String, String> buildSchemeParams() {
        Scheme scheme = GameTool
                .getInstance()
                .getClicker()
                .getSchemeHolder()
                .getCurrentScheme();

        HashMap<String,String> params
                = new HashMap<>();
        params.put("type", String.valueOf(scheme.type));
        params.put("display_name", scheme.displayName);
        if(scheme.desc != null) {
            if(TextUtils.isEmpty(scheme.desc)) {
                params.put("desc", "");
            } else {
                params.put("desc", scheme.desc);
            }
        }
        if(!TextUtils.isEmpty(scheme.snapshot)) {
            params.put("snapshot", scheme.snapshot);
        }
        params.put("repeat", String.valueOf(scheme.repeat));
        params.put("repeat_int", String.valueOf(scheme.repeatInt));
        params.put("time_strategy", String.valueOf(scheme.timeStrategy));
        params.put("time_delay", scheme.timeDelay);
        params.put("spot_kept", String.valueOf(scheme.spotKept));
        params.put("spot_ext", String.valueOf(scheme.spotExt));
        params.put("source_scheme_id", String.valueOf(scheme.sourceSchemeId));
        params.put("prev_scheme_id", String.valueOf(scheme.prevSchemeId));
        params.put("prev_scheme_type", String.valueOf(scheme.prevSchemeType));
        params.put("source_scheme_name", String.valueOf(scheme.sourceSchemeName));
        params.put("prev_scheme_name", String.valueOf(scheme.prevSchemeName));
        // Click spots go as the list's JSON text and record spots compacted and compressed; any
        // other type sends no spots key.
        if(scheme.type == 1) {
            params.put("spots", String.valueOf(scheme.spots));
        } else if(scheme.type == 2) {
            params.put("spots", encodeSpots(String.valueOf(scheme.spots)));
        }
        // A scheme with id 0 is posted without an id; the value is read again from the holder,
        // which returns the same current scheme.
        if(scheme.id > 0) {
            params.put("id", String.valueOf(
                    GameTool.getInstance()
                            .getClicker().getSchemeHolder().getCurrentScheme().id
            ));
        }
        return params;
    }

    /**
     * scriptNode is read only when callback is non-null and must then be given; inject decides
     * whether the scheme returned by the server becomes current or the holder is cleared.
     */
    public static void saveScheme(JSONObject scriptNode,
                           IOperate.Callback callback,
                           AlListener<Void> alListener,
                           boolean showToast, boolean inject) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        // Scheme parameters are added after the device fields, so a key present in both takes the
        // scheme's value.
        params.putAll(buildSchemeParams());
        Request.post().api(API_SAVE)
                .body(params)
                .execute(Scheme.class, response -> {
                    if (response.success()) {
                        if (inject) {
                            GameTool.getInstance().getClicker().getSchemeHolder().setScheme(response.data());
                        } else {
                            GameTool.getInstance().getClicker().getSchemeHolder().setScheme((Scheme) null);
                        }
                        // With a page callback the answer goes to its onSuccess handler as the
                        // saved Scheme's toString JSON; without one, the clicker is told directly
                        // and a click event is reported.
                        if (callback != null) {
                            invokeCallback(callback,
                                    scriptNode.optString("onSuccess"),
                                    String.valueOf(response.data()));
                        } else {
                            GameTool.getInstance().getClicker().onSaveSuccess();
                            ImplEventReport.reportInterfaceClick(new DLLJson().put(ImplEventReport.KEY_ELEMENT_NAME, DLLRes.getString(Res.string(
                                    "thee_ope_event_clicker_str_save_success"))).toString());
                        }
                        // These flags change only on success; a failed save resets forceSave but
                        // leaves edited and saved as they were.
                        SaveSchemeProvider.forceSave = true;
                        GameTool.getInstance().getClicker().setEdited(
                                false
                        );
                        GameTool.getInstance().getClicker().setSaved(true);
                        if (alListener != null) {
                            alListener.onFinished(AlResult.OK);
                        }
                    } else {
                        SaveSchemeProvider.forceSave = false;
                        if (alListener != null) {
                            alListener.onFinished(new AlResult<Void>(
                                    response.code(),
                                    false,
                                    "failed"
                            ));
                        }
                        if (callback != null) {
                            String json = failureJson(response);
                            invokeCallback(callback,
                                    scriptNode.optString("onFailure"),
                                    json);
                        }
                    }

                    // The toast is shown for both outcomes: a network error gets the local
                    // message, anything else the server's message.
                    if(showToast) {
                        if (response.isNetworkError()) {
                            DLLToast.show(DLLRes.getString(
                                    Res.string("thee_ope_clicker_network_error_normal")
                            ));
                        } else {
                            DLLToast.show(response.message());
                        }
                    }
                });
    }

    /**
     * Compacts each spot object to [sample_at, action, x, y], with x and y cut to ints, e.g. x
     * 12.7 becomes 12, then compresses the array. Any failure, including text that is not an array
     * of objects, is logged, and the input is returned unchanged.
     */
    public static String encodeSpots(String normalSpot) {
        try {
            JSONArray spot = new JSONArray(normalSpot);
            JSONArray encoded = new JSONArray();
            int spotLen = spot.length();
            for(int i = 0; i < spotLen; i++) {
                JSONObject spotJson = spot.getJSONObject(i);
                JSONArray encodedSpot = new JSONArray();
                encodedSpot.put(spotJson.optLong("sample_at"));
                encodedSpot.put(spotJson.optInt("action"));
                encodedSpot.put((int)spotJson.optDouble("x"));
                encodedSpot.put((int)spotJson.optDouble("y"));
                encoded.put(encodedSpot);
            }
            return compress(encoded.toString());
        } catch (Throwable localThrowable){
            AlLog.e(localThrowable, "this is a clicker tryEncode exception: %s", localThrowable.getMessage());
        }
        return normalSpot;
    }

    /**
     * Deflates the text's bytes at best compression and Base64 encodes them. finish must come
     * before the loop so deflate drains all output and finished can turn true, and end frees the
     * deflater's resources. Base64.DEFAULT breaks lines in the output, which Base64.decode in
     * decompress accepts.
     */
    public static String compress(String normalSpot) {
        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(normalSpot.getBytes());
        compresser.finish();
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream encode = new ByteArrayOutputStream(BUFFER_SIZE);
        while (!compresser.finished()) {
            int i = compresser.deflate(buffer);
            encode.write(buffer, 0, i);
        }
        compresser.end();
        return new String(Base64.encode(encode.toByteArray(), Base64.DEFAULT));
    }

    /**
     * The shared ClickerConfig is updated before the request is sent and kept whether or not the
     * server accepts it, so later schemes see the new values at once; spot_ext is posted as the
     * original text.
     */
    public static void saveGlobalConfig(JSONObject bundle,
                                 JSONObject config,
                                 IOperate.Callback callback) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        int spotKept = bundle.optInt("spot_kept");
        String spotExt = bundle.optString("spot_ext");
        int pretendMode = bundle.optInt("pretend_mode");

        ClickerConfig clickerConfig = GameTool
                .getInstance()
                .getProvider()
                .getConfigModel().clicker;
        clickerConfig.spotExt = new DLLJson(spotExt).toJSONObject();
        clickerConfig.spotKept = spotKept;
        clickerConfig.pretendMode = pretendMode;

        params.put("spot_kept", String.valueOf(spotKept));
        params.put("spot_ext", spotExt);
        params.put("pretend_mode", String.valueOf(pretendMode));

        Request.post().api(API_SAVE_GLOBAL_CONFIG)
                .body(params)
                .execute(JSONModel.class, response -> {
                    // callback is not checked for null here; a null one makes invokeCallback fail
                    // inside its try and only log.
                    if(response.success()) {
                        invokeCallback(callback,
                                config.optString("onSuccess"),
                                String.valueOf(response.data().json()));
                    } else {
                        String json = failureJson(response);
                        invokeCallback(callback, config.optString("onFailure"), json);
                    }
                });
    }

    /** The page's onFailure argument: the answer's code, message and data. */
    private static String failureJson(AlResult<?> response) {
        return new DLLJson()
                .put("code", response.code())
                .put("message", (Object) response.message())
                .put("result", (Object) String.valueOf(response.data()))
                .toString();
    }

    /**
     * The held scheme is cleared only after a successful delete and after the page has been told;
     * a failure leaves it in place.
     */
    public static void deleteScheme(int id, JSONObject scriptNode, IOperate.Callback callback) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        params.put("id", String.valueOf(id));
        Request.post().api(API_DELETE)
                .body(params)
                .execute(JSONModel.class, response -> {
                    if (!response.success()) {
                        String json = failureJson(response);
                        invokeCallback(callback, scriptNode.optString("onFailure"), json);
                        return;
                    }
                    invokeCallback(callback,
                            scriptNode.optString("onSuccess"),
                            String.valueOf(response.data().json())
                    );
                    GameTool.getInstance().getClicker().getSchemeHolder().setScheme((Scheme) null);
                });
    }

    /**
     * Posts the scheme id and run duration and ignores the answer, so a failed report is neither
     * retried nor logged here.
     */
    public static void reportExecution(int id, long duration) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        params.put("id", String.valueOf(id));
        params.put("duration", String.valueOf(duration));
        Request.post().api(API_EXEC_REPORT)
                .body(params)
                .execute(JSONModel.class, response -> {
                    // nothing to do
                });
    }

    /**
     * Undoes compress: Base64 decode, then inflate in chunks until the stream ends. Returns null
     * on bad data, or when inflate yields nothing while it needs more input or a dictionary;
     * without that check a truncated stream would never finish and the loop would not end. end
     * runs in every case to free the inflater.
     */
    public static String decompress(String input) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(Base64.decode(input, Base64.DEFAULT));
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream decode = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buffer);
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    AlLog.e("this is a clicker decode exception: %s", "incomplete input");
                    return null;
                }
                decode.write(buffer, 0, i);
            }
        } catch (DataFormatException e) {
            AlLog.e(e, "this is a clicker decode exception: %s", e.getMessage());
            return null;
        } finally {
            decompresser.end();
        }
        return decode.toString();
    }

    /**
     * Wraps the result for the page as {"methodName": method, "args": [result]}, e.g. onSuccess
     * with the answer text; any failure, including a null callback, is logged rather than thrown.
     */
    public static void invokeCallback(IOperate.Callback callback,
                                String method,
                                String result) {
        try {
            JSONObject bundle = new JSONObject();
            bundle.put("methodName", method);
            JSONArray array = new JSONArray();
            array.put(result);
            bundle.put("args", array);
            callback.onResult(bundle);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker callback exception: %s", e.getMessage());
        }
    }

}
