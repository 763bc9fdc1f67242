/*
 * Fluent setters for the debug flag and the Context used at initialization; each returns the same
 * Options so calls can be chained.
 */
package com.mivaria.operate.account.onekey.api;

import android.content.Context;

/**
 * 一键登录初始化选项
 */
public class Options {
    public boolean debug;
    public Context context;

    public Options debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Options context(Context context) {
        this.context = context;
        return this;
    }
}
