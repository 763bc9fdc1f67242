/*
 * Contract for an account plugin that AimiSdkAccount obtains and drives: login, logout, role
 * submission, pause and exit hooks, float-window control, and a name-keyed support query that
 * AimiSdkAccount consults before most calls.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;

public interface AimiIAccount {
    void login();

    void pause(Activity activity);

    void exit(Activity activity);

    void logout(Activity activity);

    void accountSwitch(Activity activity);

    void submitData(AimiRoleData roleData, Activity activity);

    void onProtocol(Activity activity);

    boolean isFuncitonSupport(String functionName);

    void setLoginResult(AimiLoginResult result);

    void showFloatWindow(Activity activity);

    void hideFloatWindow(Activity activity);

    void destoryFloatWindow(Activity activity);

    void showBindAccount(Activity activity);
}
