/*
 * Keeps the parsed JSON as it is. Success requires a non-null code field that reads as the int 0;
 * the HTTP status is not consulted.
 */
package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * 不做字段解析的数据模型：code 为 0 时成功，{@link #json()} 返回 result 对象（没有时为完整返回体）
 */
public class JSONModel implements ResponseModel {
    /**
     * Stays null until parse is called.
     */
    public JSONObject json;

    public JSONModel() {
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JSONLint().same(0, "code").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    public JSONObject json() {
        return json;
    }

    @Override
    public String toString() {
        return "JSONModel{" + json + '}';
    }
}
