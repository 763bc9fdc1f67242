package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * 服务端返回的内置数据模型，返回体约定为 {code, message, result}
 * 实现类需要有可访问的无参构造方法（{@link com.mivaria.operate.support.Reflect#newInstance(Class)}）
 */
public interface ResponseModel {

    /**
     * @param httpStatus HTTP 状态码
     * @param json 完整的返回体
     * @return 返回体是否表示成功
     */
    boolean isSuccess(int httpStatus, JSONObject json);

    /**
     * @param json 返回体中的 result 对象，没有时为完整的返回体
     */
    void parse(JSONObject json);
}
