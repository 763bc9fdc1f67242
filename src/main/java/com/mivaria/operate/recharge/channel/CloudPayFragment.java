/*
 * Converts the Intent returned by a cloud call into a code, message and JSON object for a
 * DataListener, under request code 521.
 */
package com.mivaria.operate.recharge.channel;

import android.content.Intent;

import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.cloud.CloudCallResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.DataListener;

import org.json.JSONObject;

public class CloudPayFragment extends CloudActionCaller {

    public static final int requestCode = 521;

    @Override
    public void deliverResult(Intent data, DataListener<JSONObject> listener) {
        CloudCallResult result = CloudCallResult.fromIntent(data);
        int code = result.code;

        // Non-zero codes pass through unchanged, data included. Only a zero code without data
        // becomes a code 3 malformed-data failure.
        if (code != 0) {
            listener.onFinished(code, result.message, result.data);
            return;
        }

        JSONObject map = result.data;
        if (map != null) {
            listener.onFinished(0, result.message, map);
        } else {
            listener.onFinished(3,
                    Res.getString(Res.string("thee_ope_cloud_result_failure_malformed_data")), null);
        }
    }

    @Override
    public int getRequestCode() {
        return requestCode;
    }


}
