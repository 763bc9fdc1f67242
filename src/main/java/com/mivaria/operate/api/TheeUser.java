package com.mivaria.operate.api;

/**
 * The logged-in user as the game sees it: account (uid) and login token.
 */
public class TheeUser {

    public String account;
    public String token;

    /**
     * Leaves account and token null.
     */
    public TheeUser() {
    }

    public TheeUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "TheeUser{account='" + account + "', token='" + token + "'}";
    }
}
