/*
 * Plain holder of a login option's title and type, read through getters.
 */
package com.mivaria.operate.account.dialog;

class LoginTypeEntity {
    public String title;
    public String type;

    public LoginTypeEntity() {}

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

}
