package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 网络请求封装类
 * 封装了 HTTP 请求一个完整过程，主要步骤包含：
 * <li>组合请求参数</li>
 * <li>组合请求头</li>
 * <li>组合请求体</li>
 * <li>配置请求方式</li>
 * <li>发起网络请求</li>
 * <h3>示例</h3><pre>
 * // 网络请求，返回内置数据模型
 * Request.post()
 *      .api("https://api.example/")
 *      .params("parameter_key", "parameter_value")
 *      .body("body_key", "body_value")
 *      .header("Authorization", "TOKEN")
 *      .execute(ResponseModel.class, new AlListener<ResponseModel>() {
 *           public void onFinished(AlResult<ResponseModel> result) {
 *               // 获取到结果后回调方法
 *           }
 *      });
 *
 * // 网络请求，返回原始数据
 * Request.get()
 *      .api("http://api.example/")
 *      .params("parameter_key", "parameter_value")
 *      .execute(new AlListener<Response>() {
 *          public void onFinished(AlResult<Response> result) {
 *              // 获取到结果后回调方法
 *          }
 *      });</pre>
 * <p/>
 */
public class Request {

    public final Method method;
    public final Headers requestHeaders;
    public Map<String, String> params;
    public Map<String, String> bodyParams;
    public boolean recoverable = true;
    public String apiUrl;

    /** 设置默认连接超时时间 */
    public static final int TIMEOUT_CONNECTION = 45000;

    /** 设置读取数据超时时间 */
    public static final int TIMEOUT_READ_STREAM = 45000;

    public Request(Method m) {
        method = m;
        requestHeaders = com.mivaria.operate.support.network.Headers.create();
    }

    public static Map<String, String> putParam(Map<String, String> 某参数, String key, String value) {
        // A null map is replaced with a new HashMap, and the caller must keep the returned map. An
        // empty key is ignored, and a null or empty value is stored as "".
        Map<String, String> ps = 某参数 == null ? new HashMap<String, String>() : 某参数;
        if (!TextUtils.isEmpty(key)) {
            String v = (TextUtils.isEmpty(value)) ? "" : value;
            ps.put(key, v);
        }
        return ps;
    }

    /**
     * 创建采用 GET 方式的请求
     * @return this
     */
    public static Request get() {
        return new Request(Method.GET);
    }

    /**
     * 创建采用 HEAD 方式的请求
     * @return this
     */
    public static Request head() {
        return new Request(Method.HEAD);
    }

    /**
     * 创建采用 POST 方式的请求
     * @return this
     */
    public static Request post() {
        return new Request(Method.POST);
    }

    /**
     * 指定特定的 url 地址请求
     * @param api 指定 URL 地址
     * @return this
     */
    public Request api(String api) {
        this.apiUrl = api;
        return this;
    }

    /**
     * 设置 ContentType
     * 子类可重载该方法设置不同的 ContentType 信息
     * @return 返回请求使用的 ContentType
     */
    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + "UTF-8";
    }

    /**
     * 添加附加的请求参数字段
     * @param field 参数字段
     * @param value 参数值
     * @return this
     */
    public Request params(String field, String value) {
        params = putParam(params, field, value);
        return this;
    }

    /**
     * 添加附加的请求实体字段
     * @param field 参数字段
     * @param value 参数值
     * @return this
     */
    public Request body(String field, String value) {
        // A null value is dropped here, while params() stores it as "". An empty string is still
        // kept as a body field.
        if (!TextUtils.isEmpty(field) && value != null) {
            this.bodyParams = putParam(this.bodyParams, field, value);
        }
        return this;
    }

    /**
     * 添加附加的请求头
     * @param field 请求头字段
     * @param value 请求头值
     * @return this
     */
    public Request header(String field, String value) {
        requestHeaders.add(field, value);
        return this;
    }

    /**
     * 添加附加的请求参数 Map 字段
     * @param whos 参数 Map 对象
     * @return this
     */
    public Request params(Map<String, String> whos) {
        params = mergeParams(params, whos);
        return this;
    }

    /**
     * 添加附加的请求实体字段
     * @param whos 请求实体 {@link Map} 对象
     * @return this
     */
    public Request body(Map<String, String> whos) {
        bodyParams = mergeParams(bodyParams, whos);
        return this;
    }

    /**
     * 添加附加的请求头
     * @param whos 请求头 Map 对象
     * @return this
     */
    public Request header(Map<String, String> whos) {
        requestHeaders.addAll(whos);
        return this;
    }

    /**
     * 添加附加的请求头
     * @param headers 请求头对象
     * @return this
     */
    public Request header(Headers headers) {
        requestHeaders.addAll(headers.toMap());
        return this;
    }

    public static Map<String, String> mergeParams(Map<String, String> dest, Map<String, String> src) {
        // Later entries overwrite earlier ones with the same key. A null src leaves dest
        // unchanged, but a null dest still becomes an empty map.
        Map<String, String> m = (dest == null) ? new java.util.HashMap<String, String>() : dest;
        if (src != null)
            m.putAll(src);
        return m;
    }

    /**
     * 设置本次请求是否可再次适配请求的 URL 地址，默认为 true
     * 如：在 URL 地址请求失败的情况下有指定的应急地址时，指定地适配重新请求可显示为 true
     * @param recoverable 是否可恢复 URL 地址
     * @return this
     */
    public Request recoverable(boolean recoverable) {
        this.recoverable = recoverable;
        return this;
    }

    /**
     * 异步执行当前请求
     * @param listener 请求回调通知
     */
    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * 异步执行本次请求，并返回结果
     * @param t 内置的数据模型对象类型
     * @param listener 请求的回调通知
     * @param <T> 继承于 {@link ResponseModel} 类，表示该返回值必须是内置数据模型，且包含在服务端约定的内置字段
     */
    public <T extends ResponseModel> void execute(Class<T> t, AlListener<T> listener) {
        new VolleyModelRequest().request(this, t, listener);
    }

    /**
     * 同步方式执行当前请求
     * @return 返回请求结果，该对象只包含请求的原始数据
     */
    public Response execute() {
        return new URLExecutor().execute(this);
    }

    /**
     * 同步执行当前 {@link Request} 对应的请求，并返回结果
     * @param t 服务请求约定的数据模型，用于指定接口返回的结果类型
     * @param <T> 继承于 {@link ResponseModel} 类，表示该返回值必须是内置数据模型，且包含在服务端约定的内置字段
     * @return 返回的结果对象
     */
    public <T extends ResponseModel> AlResult<T> execute(Class<T> t) {
        return new URLExecutor().execute(this).interpret(t);
    }

    /** 异步执行当前请求，忽略返回结果 */
    public void commit() {
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
            }
        });
    }

    /** 打印输出当前请求相关数据信息 */
    public void print() {
        // print() calls url(), so logging a recoverable request also rewrites its apiUrl.
        Map<String, String> 请求头 = requestHeaders.toMap();
        if (method.equals(Method.POST)) {
            AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, url(), 请求头, bodyToJson(this));
        }
        else {
            AlLog.v("\n%s %s\n \tHeaders:%s", method.name, url(), 请求头);
        }
    }

    public static String bodyToJson(Request r) {
        Map<String, String> sr = r.bodyParams;
        if (sr != null) {
            Iterator<Map.Entry<String, String>> iter = sr.entrySet().iterator();
            if (!iter.hasNext())
                return "{}";
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (;;) {
                Map.Entry<String, String> e = iter.next();
                String v = e.getValue();
                // Values made only of digits are written without quotes, so "007" prints as 007,
                // which is not valid JSON. Quotes inside values are not escaped, so this output is
                // only meant for logging.
                v = TextUtils.isEmpty(v) ? "\"\"" : TextUtils.isDigitsOnly(v) ? v : "\"" + v + "\"";
                sb.append('"');
                sb.append(e.getKey());
                sb.append("\":");
                sb.append(v);
                if (!iter.hasNext())
                    return sb.append('}').toString();
                sb.append(", ");
            }
        }
        return "{}";
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int method() {
        return method.value();
    }

    /**
     * When recoverable, the looked-up address overwrites apiUrl, so each call to url() resolves
     * from the last result and not from the URL first set.
     */
    public String url() {
        // the recovered address replaces the stored one
        if (recoverable)
            apiUrl = NetworkContext.recovery().lookup(apiUrl);
        return Method.joinParams(apiUrl, params);
    }

    public Map<String, String> headers() {
        return requestHeaders.toMap();
    }

    public Map<String, String> body() {
        return bodyParams;
    }
}
