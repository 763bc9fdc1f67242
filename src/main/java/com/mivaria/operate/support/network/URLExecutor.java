/*
 * Runs a Request synchronously over HttpURLConnection and returns a Response. It opens the
 * connection through the request's Method, turns error HTTP statuses into library codes, and
 * copies the first value of each header. It then reads the body and passes it through the decrypt
 * middleware. Failures and body-less replies are reported to NetworkContext.recovery(), using
 * fixed statuses such as 400 or 408 for transport errors. The connection and stream are always
 * closed in the finally block.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求执行类
 * 可使用 {@link Request#execute()} 内部调用
 * <p/>
 */
class URLExecutor {
    public static final int MIN_INFORMATIONAL_CODE = 100;

    public URLExecutor() {
    }

    public Response execute(Request request) {
        // print() itself calls url(), so for recoverable requests the stored address has already
        // been looked up once before the next line looks it up again.
        request.print();

        String url = request.url();
        Response r = null;
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            try {
                // Any exception here is only logged; the null connection then yields code 184 and
                // a 400 report.
                conn = request.method.openConnection(request);
            }
            catch (Exception e) {
                AlLog.e(e, "openConnection failed on io error: %s, %s", url, e.getMessage());
            }
            if (conn == null) {
                reportHttpError(url, 400);
                return new Response().setStatusCode(184);
            }
            r = new Response();
            Map<String, String> headers = new HashMap<String, String>();
            try {
                int statusCode = conn.getResponseCode();
                int error;
                // Error statuses return at once without headers, body or succeeded; for example,
                // 404 gives code 182 with httpStatus 404.
                if ((error = mapStatusToError(statusCode)) != 0) {
                    reportHttpError(url, statusCode);
                    return r.setStatusCode(error).setHttpStatus(statusCode);
                }

                // The null key is the status line, and only the first value of a repeated header
                // is kept.
                for (Map.Entry<String, List<String>> f : conn.getHeaderFields().entrySet()) {
                    if (f.getKey() != null)
                        headers.put(f.getKey(), f.getValue().get(0));
                }
                r.setResponseHeaders(headers).setHttpStatus(statusCode);

                // 无数据返回
                if (!shouldReadBody(request.method(), statusCode)) {
                    // HEAD requests, 1xx, 204 and 304 succeed with an empty body; recovery sees
                    // their own status, which is no failure.
                    r.setStatusCode(0).setSucceeded(true);
                    r.print();
                    reportHttpError(url, statusCode);
                    return r;
                }
                // 正常返回
                input = openStream(conn);
                // openStream falls back to the error stream, which can itself be null.
                if (input == null) { // stream read failed
                    reportHttpError(url, 503);
                    return r.setStatusCode(183);
                }
                // May be -1 when the server sent no length; Response.length() then uses the body
                // size.
                long length = conn.getContentLength();
                byte[] body = Misc.getBytesFromStream(input);
                // The middleware is told to decrypt only when Content-Type contains "xcrypt=1".
                body = NetworkContext.applyDecryptMiddleware(url,
                        headers.containsKey("Content-Type") &&
                        String.valueOf(headers.get("Content-Type")).contains("xcrypt=1"), body);
                r.setBodyAndLength(body, length).setSucceeded(true);
            }
            catch (UnknownHostException e) {
                // Must stay before the IOException catch, since UnknownHostException and
                // SocketTimeoutException are both IOException subclasses.
                r.setStatusCode(184);
                AlLog.e(e, "execute url failed on host error: %s, %s", url, e.getMessage());
                reportHttpError(url, 400);
            }
            catch (SocketTimeoutException e) {
                r.setStatusCode(187);
                AlLog.e(e, "execute url failed on timeout error: %s, %s", url, e.getMessage());
                reportHttpError(url, 408);
            }
            catch (IOException e) {
                // Other I/O failures, including ones while reading the body, get code 185.
                r.setStatusCode(185);
                AlLog.e(e, "execute url failed on io error: %s, %s", url, e.getMessage());
                reportHttpError(url, 400);
            }
        }
        finally {
            if (conn != null)
                conn.disconnect();
            Misc.close(input);
        }
        // Early returns above skip this print; only the body-less success path prints on its own.
        r.print();
        return r;
    }

    public final void reportHttpError(String url, int statusCode) {
        NetworkContext.recovery().reportHttp(url, statusCode);
    }

    public static boolean shouldReadBody(int method, int code) {
        // && binds tighter than ||, and the whole condition feeds the ternary. GET 200 reads a
        // body, while GET 204, GET 150 and HEAD 200 do not.
        return method == Method.HEAD.value() ||
                MIN_INFORMATIONAL_CODE <= code && code < 200 ||
                code == 204 ||
                code == 304 ? false : true;
    }

    public final InputStream openStream(HttpURLConnection conn) {
        InputStream input = null;
        try {
            input = conn.getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            input = conn.getErrorStream();
        }
        return input;
    }

    /**
     * -1 gives 183, 401 and 403 give 181, and other 4xx and all 5xx give 182. Everything else,
     * including 1xx and 3xx, gives 0, meaning no error.
     */
    public static int mapStatusToError(int statusCode) {
        if (statusCode == -1)
            return 183;
        if (statusCode == 401 || statusCode == 403)
            return 181;
        if (statusCode >= 400 && statusCode <= 499)
            return 182;
        if (statusCode >= 500 && statusCode <= 599)
            return 182;
        return 0;
    }
}
