package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;

public class ImplUserModel {

    public String uid = "";
    public String account = "";
    public String nick = "";
    public String majorToken = "";
    public String minorToken = "";

    /**
     * majorToken is the passport (login) token, while minorToken is the game account's token;
     * both come from the provider.
     */
    public void loadFromContext() {
        AlContext.UserContainer user = AlContext.user();
        this.uid = user.id();
        this.nick = user.nick();
        this.account = user.account();
        // the passport token (the user context's token is the game account's)
        this.majorToken = String.valueOf(DLLImplApk.singleton().getProvider().valueOf("loginToken"));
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
