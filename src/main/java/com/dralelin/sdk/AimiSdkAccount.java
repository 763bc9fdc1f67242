/*
 * Wraps one account plugin behind a shared instance, forwarding game calls to it and adding
 * gate-server role reporting. init must run first because it fills iAccount from PluginManager,
 * and until then most methods return without effect. Most forwards are posted through
 * DralelinSdk.runMainThread and first ask the plugin, by method name, whether the call is
 * supported. submitData also keeps the latest role in a field that AimiSdkPay reads through
 * getRoleData and that a RoleReportChecker callback reads. That callback re-reports the role when
 * the checker signals a changed date.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.utils.AimiArrays;
import com.dralelin.sdk.utils.AimiStringUtils;
import com.dralelin.sdk.utils.RoleReportChecker;

import java.util.Calendar;
import java.util.Map;

public class AimiSdkAccount {
    private AimiIAccount iAccount;

    private static AimiSdkAccount account;

    /**
     * Controls all gate-server role traffic in getSubmitRoleSign and submitData, and defaults to
     * true. It is boxed, so it must not be set to null, because both runnables unbox it.
     */
    private Boolean needSubmitRole = true;

    /**
     * Holds the last role passed to submitData and stays null before the first call. getRoleData
     * reads it for payment orders, and the date-check callback reads it and changes its role type.
     */
    private AimiRoleData roleData;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static AimiSdkAccount getInstance() {
        if (account == null) {
            account = new AimiSdkAccount();
        }
        return account;
    }

    /**
     * Call this once before the other methods. The object from plugin slot 1 is cast to
     * AimiIAccount, so it must implement that interface.
     */
    public void init() {
        iAccount = (AimiIAccount) PluginManager.getInstance().createPlugin(1);
        Log.e("MTZXSDK", "iAccount 初始化成功！");
    }

    /**
     * Starts the gate login request and returns null, so the login outcome never comes back
     * through this return value.
     */
    public String getSDKLoginApi(Map<String, String> map, Activity activity, String mLoginApi) {
        GateRequester.getInstance().login(map, activity, mLoginApi);
        return null;
    }

    /**
     * Login is posted to the plugin without an isFunctionSupport check, unlike the other forwards.
     */
    public void login(final Activity activity) {
        Log.e("MTZXSDK", "iAccount 点击login");
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                Log.e("MTZXSDK", "iAccount 调用点击login");
                AimiSdkAccount.this.iAccount.login();
            }
        });
    }

    public AimiRoleData getRoleData() {
        return roleData;
    }

    /**
     * Requests a role signature from the gate server for the given role. Unlike submitData, it
     * neither notifies the plugin nor stores the role. Nothing is sent when needSubmitRole is
     * false or gateUrl is empty.
     */
    public void getSubmitRoleSign(final Map<String, String> params, final Activity activity, final AimiRoleData roleData) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.needSubmitRole) {
                    String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl;
                    if (!AimiStringUtils.isEmpty(gateUrl)) {
                        GateRequester.getInstance().getRoleSign(params, activity, roleData);
                    } else {
                        Log.e("MTZXSDK", "submitData gateUrl is null");
                    }
                }
            }
        });
    }

    public void submitData(AimiRoleData roleData,final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        // The role is stored before posting, so getRoleData sees it even before the runnable runs,
        // and the checker callback reports the latest role.
        this.roleData = roleData;
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                // The plugin learns of the role only when it declares support for submitData; the
                // gate reporting below does not depend on that answer.
                if (AimiSdkAccount.this.isFunctionSupport("submitData")) {
                    AimiSdkAccount.this.iAccount.submitData(roleData, activity);
                }
                if (AimiSdkAccount.this.needSubmitRole) {
                    String gateUrl = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl;
                    if (!AimiStringUtils.isEmpty(gateUrl)) {
                        // 角色类型为1、2、3时上报
                        if (AimiArrays.contain(new String[]{"1", "2", "3"}, roleData.getRoleType())) {
                            // For example, role type "2" is reported here, while "4" skips this
                            // report but still reaches the date reset below.
                            GateRequester.getInstance().reportRoleSafely(roleData, activity, gateUrl);
                        }
                        // 每次提交都重置上报日期；日期不同时检查器回调，以类型2重新上报角色
                        RoleReportChecker.getInstance().setReportDate((Calendar) null);
                        // Only a submission made while the checker is idle starts it and registers
                        // the callback. Later submissions return here, and the existing callback
                        // picks up their role through the roleData field.
                        if (RoleReportChecker.getInstance().isRunning()) {
                            return;
                        }else {
                            RoleReportChecker.getInstance().start2();
                            // The callback keeps the activity and gateUrl of the submission that
                            // started the checker; later submissions do not replace them.
                            RoleReportChecker.getInstance().setCallback(new RoleReportChecker.RoleCheckCallback() {
                                @Override
                                public void onCheckResult(boolean isSame, String firstDate, String currentDate) {
                                    Log.e("MTZXSDK","onCheckResult isSame:"+isSame +" firstDate:"+firstDate+" currentDate:"+currentDate);
                                    if (!isSame){
                                        // This overwrites the type on the caller's own role
                                        // object, so if the caller reuses that object in a later
                                        // submitData, it carries type 2.
                                        AimiSdkAccount.this.roleData.setRoleType("2");
                                        GateRequester.getInstance().reportRoleSafely(AimiSdkAccount.this.roleData, activity, gateUrl);
                                        RoleReportChecker.getInstance().setReportDate((Calendar) null);
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e("MTZXSDK", "submitData gateUrl is null");
                    }
                }
            }
        });
    }

    public void accountSwitch(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("accountSwitch"))
                    AimiSdkAccount.this.iAccount.accountSwitch(activity);
            }
        });
    }

    /**
     * Runs logout directly on the calling thread, unlike the neighbouring forwards, which are
     * posted through runMainThread.
     */
    public void logout(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        if (isFunctionSupport("logout")) {
            this.iAccount.logout(activity);
        }
    }

    public void pause(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("pause")) {
                    AimiSdkAccount.this.iAccount.pause(activity);
                }
            }
        });
    }

    public void exit(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if ((AimiSdkAccount.this.isFunctionSupport("exit"))) {
                    AimiSdkAccount.this.iAccount.exit(activity);
                }
            }
        });
    }

    public void showFloatWindow(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("showFloatWindow")) {
                    AimiSdkAccount.this.iAccount.showFloatWindow(activity);
                }
            }
        });
    }

    public void showBindAccount(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("showBindAccount")) {
                    AimiSdkAccount.this.iAccount.showBindAccount(activity);
                }
            }
        });
    }

    public void hideFloatWindow(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("hideFloatWindow")) {
                    AimiSdkAccount.this.iAccount.hideFloatWindow(activity);
                }
            }
        });
    }

    public void destoryFloatWindow(final Activity activity) {
        if (this.iAccount == null) {
            return;
        }
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                if (AimiSdkAccount.this.isFunctionSupport("destoryFloatWindow")) {
                    AimiSdkAccount.this.iAccount.destoryFloatWindow(activity);
                }
            }
        });
    }

    public void onProtocol(final Activity activity) {
        DralelinSdk.getInstance().runMainThread(new Runnable() {
            public void run() {
                AimiSdkAccount.this.iAccount.onProtocol(activity);
            }
        });
    }

    /**
     * Returns false when init has not produced a plugin; otherwise it returns the plugin's own
     * isFuncitonSupport answer for the method name.
     */
    public boolean isFunctionSupport(String funtionName) {
        if (this.iAccount == null) {
            return false;
        }
        return this.iAccount.isFuncitonSupport(funtionName);
    }

    public void setNeedSubmitRole(Boolean needSubmitRole) {
        this.needSubmitRole = needSubmitRole;
    }

    /**
     * Posted only when a plugin exists; without a plugin the login result is dropped.
     */
    public void setLoginResult(final AimiLoginResult loginResult) {
        if (this.iAccount != null)
            DralelinSdk.getInstance().runMainThread(new Runnable() {
                public void run() {
                    AimiSdkAccount.this.iAccount.setLoginResult(loginResult);
                }
            });
    }

    /**
     * Stops the role-date checker that submitData starts.
     */
    public void onDestroy() {
        RoleReportChecker.getInstance().stop();
    }
}
