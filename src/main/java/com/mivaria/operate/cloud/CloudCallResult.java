/*
 * Turns the result intent of a cloud call into a code, a message and a JSON payload, and can turn
 * them back into JSON under the same three keys. A missing intent gives the fixed failure result
 * with code -1. Otherwise the code, message and payload are each read separately, each with its
 * own fallback.
 */
package com.mivaria.operate.cloud;

import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

public class CloudCallResult {

    public static final int FAILURE_CODE = -1;

    /**
     * Starts at -1, so a result built without parsing reads as a failure.
     */
    public int code = FAILURE_CODE;
    public String message;
    public JSONObject data;

    public static CloudCallResult fromIntent(Intent result) {
        CloudCallResult callResult = new CloudCallResult();
        if (result != null) {
            int code = parseResultCode(result);
            String message = result.getStringExtra("result_message");
            // An absent or empty message is replaced by the generic failure text.
            if (TextUtils.isEmpty(message)) {
                message = Res.getString(Res.string("thee_ope_cloud_result_failure_normal"));
            }

            callResult.code = code;
            callResult.message = message;

            // A malformed payload is only logged; the parsed code and message stay, and data
            // remains null.
            try {
                String rawData = result.getStringExtra("data");
                if (rawData != null) {
                    callResult.data = new JSONObject(rawData);
                }
            } catch (Exception e) {
                AlLog.wtf(e, "[Cloud] parse cloud call result failed: %s", e.getMessage());
            }
        } else {
            return failure();
        }
        return callResult;
    }

    /**
     * Returns 9 when the extra is absent or cannot be read as a number, and 9 also serves as the
     * cue to try a string. A string extra "0" makes getIntExtra return the default 9 and then
     * parses to 0, while "abc" fails to parse and stays 9.
     */
    public static int parseResultCode(Intent intent) {
        if (intent.hasExtra("result_code")) {
            int code = intent.getIntExtra("result_code", 9);
            // the code may also arrive as a string extra
            if (code == 9) {
                try {
                    String rawCode = intent.getStringExtra("result_code");
                    if (!TextUtils.isEmpty(rawCode)) {
                        code = Integer.parseInt(rawCode);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            return code;
        }
        return 9;
    }

    /**
     * Uses the same keys that fromIntent reads, with data written as an object.
     */
    public JSONObject toJson() {
        return new ChainedJSON()
                .put("result_code", code)
                .put("result_message", message)
                .put("data", data)
                .realObject();
    }

    /**
     * Unlike fromIntent, data here is an empty object rather than null.
     */
    public static CloudCallResult failure() {
        CloudCallResult callResult = new CloudCallResult();
        callResult.code = FAILURE_CODE;
        callResult.message = Res.getString(Res.string("thee_ope_cloud_result_failure_parse_result"));
        callResult.data = new JSONObject();
        return callResult;
    }
}
