/*
 * Sends a Request through the shared Volley queue and maps both outcomes to AlResult. A reply is
 * turned into a typed model by Response.interpret2. A VolleyError becomes a numeric error code
 * with a message. Failures never reach the anonymous subclass here; they go to the error listener
 * that VolleyRawRequest.Call wires to fromError.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * 通过 Volley 异步执行 {@link Request}，把 {code, message, result} 返回体解析为数据模型后在主线程回调
 */
public class VolleyModelRequest {

    public <T extends ResponseModel> void request(final Request r, final Class<T> t, final AlListener<T> listener) {
        r.print();
        // convert runs on Volley's worker thread, so model parsing stays off the main thread; only
        // deliverResponse calls the listener.
        NetworkContext.addRequest(new VolleyRawRequest.Call<AlResult<T>>(r, listener) {
            @Override
            public AlResult<T> convert(Response response) {
                return Response.interpret2(response.status(), response.json(), t);
            }

            @Override
            public void deliverResponse(AlResult<T> result) {
                listener.onFinished(result);
            }
        });
    }

    /**
     * Volley 错误到错误码：181 认证失败(401/403)，182 其他 4xx，186 服务端 5xx，184 无连接，183 网络错误，
     * 187 超时，185 解析错误，其余为 188
     */
    public static AlResult<?> fromError(VolleyError error) {
        // The order of checks matters. In Volley, ClientError is a subclass of ServerError and
        // NoConnectionError is a subclass of NetworkError, so the narrower types must be tested
        // first or they would get the broader code.
        int code;
        if (error instanceof AuthFailureError) {
            code = 181;
        } else if (error instanceof ClientError) {
            code = 182;
        } else if (error instanceof ServerError) {
            code = 186;
        } else if (error instanceof NoConnectionError) {
            code = 184;
        } else if (error instanceof NetworkError) {
            code = 183;
        } else if (error instanceof TimeoutError) {
            code = 187;
        } else if (error instanceof ParseError) {
            code = 185;
        } else {
            code = 188;
        }
        // The message is looked up in Response.ErrorMessages for the code, with the generic
        // network-error string resource passed as the fallback.
        return new AlResult<Object>(code, false,
                Response.ErrorMessages.opt(code, Res.string("thee_network_error_normal")));
    }
}
