/*
 * Holds the outcome of one HTTP call: a library status code (0 when no error was set, 181–188 for
 * failure kinds), the raw HTTP status, headers, body bytes and a succeeded flag, all filled
 * through chained setters. Body text is decoded with the charset from Content-Type, and JSON is
 * parsed only for succeeded responses. interpret and interpret2 turn that JSON into an AlResult
 * holding a ResponseModel subclass made by reflection, and the model decides whether the reply
 * counts as success.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求返回封装类
 * 返回请求的状态码，返回的数据等相关信息
 * <p/>
 */
public class Response {

    /** 获取错误码所对应的提示语句，错误码对应 {@link com.mivaria.operate.support.AlResult} 的 code 字段值 */
    public static final ChainedMap<Integer, Integer> ErrorMessages = new ChainedMap<Integer, Integer>()
            .chain(181,
                    Res.string("thee_network_error_auth_failure"))
            .chain(182,
                    Res.string("thee_network_error_client"))
            .chain(184,
                    Res.string("thee_network_error_no_connection"))
            .chain(183,
                    Res.string("thee_network_error_network"))
            .chain(185,
                    Res.string("thee_network_error_parse"))
            .chain(186,
                    Res.string("thee_network_error_server"))
            .chain(187,
                    Res.string("thee_network_error_timeout"));
    public boolean succeeded = false;

    public int statusCode;
    public int httpStatus;
    public Map<String, String> responseHeaders;
    /**
     * -1 means the length was unknown, and length() then falls back to the body array's size.
     */
    public long contentLength = 0;
    public byte[] body = new byte[0];

    public String content() {
        try {
            // Returns null when the body is null or the charset from Content-Type is not
            // supported.
            if (body != null) {
                return new String(body, getCharset());
            }
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return null;
    }
    public final long length() {
        return contentLength == -1 ? body.length : contentLength;
    }

    public final byte[] data() {
        return body;
    }

    public final Map<String, String> headers() {
        return responseHeaders;
    }

    public JSONObject json() {
        String content = null;
        // Null unless the response succeeded and its text parses as a JSON object.
        if (success() && (content = this.content()) != null) {
            try {
                return new JSONObject(content);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 返回请求错误客户端相关的消息提示
     * @return 错误消息提示
     */
    public String message() {
        // Codes in ErrorMessages map to their own string resource. For example, 187 gives the
        // timeout text, while 188 or any unlisted code gives the generic error text.
        if (statusCode == 0)
            return "success";
        int r = ErrorMessages.opt(statusCode, Res.string("thee_network_error_normal"));
        return AlContext.appContext().getString(r);
    }

    /**
     * 返回请求类型对应的 "Content-Type" 值，没有时返回空字符串
     * @return {@link java.lang.String} 类型值
     */
    public final String getContentType() {
        if (responseHeaders != null) {
            // With the HashMap that URLExecutor builds, the key must match "Content-Type" exactly,
            // or an empty string is returned.
            String type = responseHeaders.get("Content-Type");
            if (!TextUtils.isEmpty(type))
                return type;
        }
        return "";
    }

    /**
     * 获取当前请求字符集
     * @return {@link java.lang.String} 类型值
     */
    public String getCharset() {
        String type = getContentType();
        if (type == null || TextUtils.isEmpty(type))
            return "UTF-8";
        // For example, "text/html; charset=gbk" splits into "text/html" and " charset=gbk". The
        // second part trims and splits on "=" into "charset" and "gbk", so "gbk" is returned.
        // Parts without exactly one "=" are skipped, and the name match is case-sensitive.
        String[] contentType = type.split(";");
        for (int i = 1; i < contentType.length; i++) {
            String tmp = contentType[i].trim();
            String[] paramS = tmp.split("=");
            if (paramS.length != 2) continue;
            if (paramS[0].equals("charset")) {
                return paramS[1];
            }
        }
        return "UTF-8";
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + responseHeaders +
                ", mContentLength=" + contentLength +
                '}';
    }

    public void print() {
        // Image bodies are left out of the log; other bodies are decoded to text and printed.
        if (getContentType().contains("image")) {
            AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, responseHeaders);
        }
        else {
            AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, responseHeaders, content());
        }
    }

    public boolean success() {
        return succeeded;
    }

    public int status() {
        return httpStatus;
    }

    public final int code() {
        return statusCode;
    }

    public Response setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public Response setHttpStatus(int statusCode) {
        this.httpStatus = statusCode;
        return this;
    }

    public Response setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
        return this;
    }

    public Response setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
        return this;
    }

    public Response setBodyAndLength(byte[] body, long length) {
        this.body = body;
        this.contentLength = length;
        return this;
    }

    public <T extends ResponseModel> AlResult<T> interpret(Class<T> t) {
        return interpret2(this.httpStatus, this.json(), t);
    }

    public static <T extends ResponseModel> AlResult<T> interpret2(int httpStatus, JSONObject json, Class<T> t) {
        // If the model cannot be created or the body did not parse as JSON, the result is failure
        // code 188 with the parse error text.
        ResponseModel ret = (ResponseModel) Reflect.newInstance(t);
        if (ret != null && json != null) {
            int code;
            String msg;
            // On success the "result" object is parsed if present, otherwise the whole JSON. The
            // code defaults to 0 and the message to "success" when those keys are missing.
            if (ret.isSuccess(httpStatus, json)) {
                JSONObject result = json.optJSONObject("result");
                ret.parse(result != null ? result : json);
                code = json.optInt("code");
                msg = json.optString("message", "success");
                return new AlResult<T>(code, true, msg, (T) ret);
            }
            else {
                msg = json.optString("message", Res.getString(Res.string("thee_network_error_normal")));
                // A missing or null "code" becomes 188.
                code = !json.isNull("code") ? json.optInt("code") : 188;
                return new AlResult<T>(code, false, msg);
            }
        }
        return new AlResult<T>(188, false, Res.string("thee_network_error_parse"));
    }
}
