/*
 * Carries the fields of a completed login: app id, user id, user name, channel id and name, token
 * and an optional URL. Each field has a getter, and every field except the URL has a setter.
 */
package com.dralelin.sdk.base;

public class AimiLoginResult {
    private String appid;
    private String uid;
    private String username;
    private String channelName;
    private  String channelid;
    private String token;
    /**
     * Starts empty rather than null, so getUrl returns an empty string after the six-argument
     * constructor. No setter changes it afterward.
     */
    private String url = "";


    /**
     * channelid comes before channelName in the parameter list, though the fields are declared the
     * other way round. Both are String, so swapped arguments compile without error.
     */
    public AimiLoginResult(String appid, String uid, String username, String channelid,String channelName, String token) {
        this.appid = appid;
        this.uid = uid;
        this.username = username;
        this.channelName = channelName;
        this.channelid = channelid;
        this.token = token;
    }
    /**
     * Same as above plus url, which replaces the empty default, including with null if null is
     * passed.
     */
    public AimiLoginResult(String appid, String uid, String username, String channelid,String channelName, String token,String url) {
        this.appid = appid;
        this.uid = uid;
        this.username = username;
        this.channelName = channelName;
        this.channelid = channelid;
        this.token = token;
        this.url = url;
    }

    public String getAppid() {
        return appid;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelid() {
        return channelid;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelid(String channelid) {
        this.channelid = channelid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }


}
