/*
 * A StringEntity whose text is the parameter map turned into a query string by HttpUtils. With the
 * one-argument constructor its content type reads "application/x-www-form-urlencoded;
 * charset=UTF-8"; otherwise the given charset is used in its place.
 */
package com.dralelin.sdk.http.entity;

import com.dralelin.sdk.http.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class UrlEncodedFormEntity extends StringEntity {
    public UrlEncodedFormEntity(Map<String, String> parameters) throws UnsupportedEncodingException {
        super(HttpUtils.buildQueryString(parameters, "UTF-8"), "application/x-www-form-urlencoded", "UTF-8");
    }

    public UrlEncodedFormEntity(Map<String, String> parameters, String charset) throws UnsupportedEncodingException {
        super(HttpUtils.buildQueryString(parameters, charset), "application/x-www-form-urlencoded", charset);
    }
}
