/*
 * Reads the customer service config. The JSONLint check requires a code of 0 and a result value
 * before parse copies the fields.
 */
package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Customer service config (conf, func=customer): result{customer_service 1 on, title,
 * navigation_type, url, orientation}.
 */
public class CustomerModel implements ResponseModel {
    public boolean customerServiceEnabled;
    public String title;
    public int navigationType;
    public String url;
    public String orientation;

    public CustomerModel() {
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Customer service is on only when customer_service is exactly 1. A missing key gives 0,
        // so it is off.
        customerServiceEnabled = json.optInt("customer_service") == 1;
        title = json.optString("title");
        // A missing navigation_type means 1. A missing title, url or orientation reads as an empty
        // string.
        navigationType = json.optInt("navigation_type", 1);
        url = json.optString("url");
        orientation = json.optString("orientation");
    }
}
