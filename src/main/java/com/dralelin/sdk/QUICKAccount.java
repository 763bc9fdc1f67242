/*
 * Implements the account interface by passing login, logout, exit and role submission to
 * QUICKSDKAdapter; the other account operations do nothing. Its constructor installs
 * QUICKActivityListener as DralelinSdk's primary activity listener, replacing any earlier one, and
 * initializes the adapter with the current config data.
 */
package com.dralelin.sdk;

import android.app.Activity;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiArrays;

public class QUICKAccount implements AimiIAccount {
    private Activity mActivity;
    /**
     * Names that isFuncitonSupport reports; "exit" is listed twice, which does not change the
     * lookup.
     */
    private String[] supportedMethods = {"login", "exit", "logout", "exit","submitData"};

    public QUICKAccount(Activity activity) {
        this.mActivity = activity;
        // The listener must be in place before the adapter is initialized so that activity events
        // reach the QuickSDK lifecycle hooks.
        DralelinSdk.getInstance().setActivityListener(new QUICKActivityListener());
        initSDK();
    }

    private void initSDK() {
        QUICKSDKAdapter.getInstance().initSDK(mActivity, DralelinSdk.getInstance().getConfigData());
    }

    @Override
    public void login() {
        // Uses the activity captured at construction, while logout and exit use the activity
        // passed to them.
        QUICKSDKAdapter.getInstance().login(mActivity, DralelinSdk.getInstance().getConfigData());
    }

    @Override
    public void showBindAccount(Activity activity) {
    }

    @Override
    public void showFloatWindow(Activity activity) {
    }

    @Override
    public void hideFloatWindow(Activity activity) {
    }

    @Override
    public void destoryFloatWindow(Activity activity) {
    }

    @Override
    public void accountSwitch(Activity activity) {
    }

    @Override
    public void logout(Activity activity) {
        QUICKSDKAdapter.getInstance().logout(activity);
    }

    @Override
    public void exit(Activity activity) {
        QUICKSDKAdapter.getInstance().exit(activity);
    }

    @Override
    public void onProtocol(Activity activity) {
    }

    @Override
    public void pause(Activity activity) {
    }

    @Override
    public void submitData(AimiRoleData qbRoleData, Activity activity) {
        QUICKSDKAdapter.getInstance().submitData(qbRoleData, activity);
    }

    @Override
    public boolean isFuncitonSupport(String function) {
        // Answers by looking the name up in supportedMethods; methods left empty here, such as
        // accountSwitch, are not in the list.
        return AimiArrays.contain(supportedMethods,function);
    }

    @Override
    public void setLoginResult(AimiLoginResult loginResult) {

    }
}
