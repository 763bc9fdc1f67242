/*
 * Shared HTTP method names, header names, content types, charset strings and the 30000 ms timeout.
 */
package com.dralelin.sdk.http.utils;

public class HttpConstants {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Appended after a content type to form values such as "text/plain; charset=UTF-8".
     */
    public static final String CHARSET_PARAM_PREFIX = "; charset=";
    public static final int TIMEOUT_MILLIS = 30000;
}
