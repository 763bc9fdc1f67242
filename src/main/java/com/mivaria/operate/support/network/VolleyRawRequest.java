/*
 * Adapts the SDK's Request to Volley. Call supplies the method, URL, headers and body, and sets a
 * fixed timeout with no retries and no caching. It parses the raw reply into a Response after
 * optional decryption, then hands it to a subclass-defined convert on the network thread. On
 * failure it reports the URL's HTTP status to domain recovery before the listener receives an
 * error code. The raw variant delivers the unconverted Response wrapped in a successful AlResult.
 */
package com.mivaria.operate.support.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过 Volley 异步执行 {@link Request}，在主线程返回原始数据 {@link Response}
 */
class VolleyRawRequest {

    public void request(final Request r, final AlListener<Response> listener) {
        r.print();
        NetworkContext.addRequest(new Call<Response>(r, listener) {
            @Override
            public Response convert(Response response) {
                return response;
            }

            @Override
            public void deliverResponse(Response response) {
                // Code 0 and success are fixed here; the caller reads the actual HTTP status of a
                // delivered reply from the Response itself.
                listener.onFinished(new AlResult<Response>(0, true, "success", response));
            }
        });
    }

    /**
     * 按 {@link Request} 的请求方式、地址、请求头与请求体构造的 Volley 请求；失败时报告域名恢复并回调错误码
     */
    abstract static class Call<T> extends com.android.volley.Request<T> {
        final Request request;

        Call(Request request, final AlListener<?> listener) {
            // The URL is read once, so the same string is given to Volley and captured for the
            // failure report.
            this(request, request.url(), listener);
        }

        private Call(final Request request, final String url, final AlListener<?> listener) {
            super(request.method(), url, error -> {
                // With no network response, as on a timeout or with no connection, 400 is used;
                // reportHttp counts that as a failure of the domain.
                int status = error.networkResponse != null ? error.networkResponse.statusCode : 400;
                NetworkContext.recovery().reportHttp(url, status);
                listener.onFinished((AlResult) VolleyModelRequest.fromError(error));
            });
            this.request = request;
            setShouldCache(false);
            // The timeout is Request.TIMEOUT_CONNECTION with zero retries and a backoff multiplier
            // of 1, so each request is attempted exactly once.
            setRetryPolicy(new DefaultRetryPolicy(Request.TIMEOUT_CONNECTION, 0, 1f));
        }

        /** 在工作线程把原始数据转为回调的数据 */
        public abstract T convert(Response response);

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>(request.headers());
            // Content-Type is supplied through getBodyContentType instead, so it is dropped here
            // to avoid sending the header twice.
            headers.remove("Content-Type");
            return headers;
        }

        @Override
        public String getBodyContentType() {
            String type = request.headers().get("Content-Type");
            return type != null ? type : request.getContentType();
        }

        @Override
        public byte[] getBody() {
            // A ByteArrayRequest sends its bytes unchanged; any other request sends its body
            // encoded by Method.encodeParams as UTF-8.
            if (request instanceof ByteArrayRequest) {
                return ((ByteArrayRequest) request).data;
            }
            try {
                return com.mivaria.operate.support.network.Method.encodeParams(request.body()).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        public com.android.volley.Response<T> parseNetworkResponse(NetworkResponse nr) {
            Map<String, String> headers = nr.headers == null ? new HashMap<String, String>() : nr.headers;
            String type = headers.get("Content-Type");
            // An xcrypt=1 marker in the reply's Content-Type tells the decrypt middleware that the
            // body is encrypted. A null result becomes an empty body of length 0.
            byte[] body = NetworkContext.applyDecryptMiddleware(getUrl(),
                    type != null && type.contains("xcrypt=1"), nr.data);
            Response response = new Response()
                    .setStatusCode(0)
                    .setHttpStatus(nr.statusCode)
                    .setResponseHeaders(headers)
                    .setBodyAndLength(body == null ? new byte[0] : body, body == null ? 0 : body.length)
                    .setSucceeded(true);
            response.print();
            // convert runs here on the network thread; the null cache entry matches
            // setShouldCache(false).
            return com.android.volley.Response.success(convert(response), null);
        }
    }
}
