package com.mivaria.operate.cloud;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Cloud config answer (cloud-conf): result{system_type}: 1 pays through the client's cloud pay, 2
 * lets the client place and pay the order itself (raw).
 */
public class CloudConfig implements ResponseModel {
    public int systemType;

    public CloudConfig() {
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success needs code 0 and a non-empty result.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // A missing system_type reads as 0, which is neither 1 nor 2.
        systemType = json.optInt("system_type");
    }

    public int getSystemType() {
        return systemType;
    }

    @Override
    public String toString() {
        return "CloudConfig{systemType=" + systemType + '}';
    }
}
