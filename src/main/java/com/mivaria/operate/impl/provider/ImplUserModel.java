/*
 * Copies the current user's identity and tokens from AlContext into public fields that requests
 * read as headers and body values; the fields stay empty strings until loadFromContext runs.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;

public class ImplUserModel {

    public String uid = "";
    public String account = "";
    public String nick = "";
    public String majorToken = "";
    public String minorToken = "";

    public void loadFromContext() {
        AlContext.UserContainer user = AlContext.user();
        this.uid = user.id();
        this.nick = user.nick();
        this.account = user.account();
        this.majorToken = user.token();
        // minorToken comes from the host provider, the same token devBodyWithExtras sends as
        // "token", not from the user context.
        this.minorToken = DLLImplApk.singleton().getProvider().getToken();
    }

    @Override
    public String toString() {
        return "DLLUserModel{" +
                "account='" + account + '\'' +
                ", uid='" + uid + '\'' +
                ", nick='" + nick + '\'' +
                ", majorToken='" + majorToken + '\'' +
                ", minorToken='" + minorToken + '\'' +
                '}';
    }
}
