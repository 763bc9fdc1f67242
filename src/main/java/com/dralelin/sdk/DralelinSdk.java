/*
 * Central singleton through which the game calls the SDK and the channel plugins report back. The
 * Application hooks run first: they load plugin and channel configuration into configData and
 * create an application-level plugin. init(activity, listener) then loads version info and plugins
 * and initializes the account and pay singletons, so it depends on onAppAttachBaseContext having
 * filled configData. Result callbacks go to the single sdkResultListener and to every entry in
 * sdkListeners, each through a runnable posted to the main looper. Activity hooks go to
 * activityListener, mostly by a direct call, and to every entry in activityListeners through a
 * posted runnable, so the single listener usually runs before the list.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.MotionEvent;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.http.HttpManager;
import com.dralelin.sdk.platform.AimiActivityExtendListener;
import com.dralelin.sdk.platform.AimiGetSubmitRoleSignListener;
import com.dralelin.sdk.platform.AimiIActivityListener;
import com.dralelin.sdk.platform.AimiIApplicationListener;
import com.dralelin.sdk.platform.AimiSdkResultListener;
import com.dralelin.sdk.utils.AimiLog;
import com.dralelin.sdk.utils.AimiSDKConfigData;
import com.dralelin.sdk.utils.LogToFileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏调sdk接口，sdk提供所有的渠道接入接口
 */
public class DralelinSdk {

    /**
     * Created lazily by getInstance; every other class reaches the shared state through this one
     * object.
     */
    public static DralelinSdk instance;
    /**
     * 游戏主Activyt
     */
    public Activity activity;

    /**
     * 登录结果
     */
    public AimiLoginResult loginResult;

    public AimiSdkResultListener sdkResultListener;

    /**
     * Primary activity listener, replaced on each setActivityListener call; QUICKAccount installs
     * its QUICKActivityListener here when it is constructed.
     */
    public AimiIActivityListener activityListener;

    /**
     * Extra activity listeners. addActivityListenerList skips null and entries already present, so
     * each listener is notified at most once per event from this list.
     */
    public final List<AimiIActivityListener> activityListeners = new ArrayList<>();

    /**
     * Extra result listeners, filtered like activityListeners. A listener that is also set through
     * setSDKListener is a separate slot and receives every callback twice.
     */
    public final List<AimiSdkResultListener> sdkListeners = new ArrayList<>();

    public AimiGetSubmitRoleSignListener roleSignCallListener;

    /**
     * Created in onAppAttachBaseContext; it stays null if no such plugin is configured, and the
     * later application hooks then skip it.
     */
    public AimiIApplicationListener applicationListener;

    /**
     * Stays null until onAppAttachBaseContext runs; getCurrChannel and getCurrChannelName return
     * an empty string until then.
     */
    public AimiSDKConfigData configData;

    public AimiSDKVersionInfo sdkVersionInfo;

    public Application application;

    /**
     * Bound to the main looper at construction, so callbacks posted from any thread run on the UI
     * thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * SDK回调的结果码
     */
    public static final int RESULT_SUCCESS = 1;// 成功
    public static final int RESULT_FAILURE = 2;// 失败
    public static final int RESULT_CANCEL = 3;// 取消

    public static final String LOG_TAG = "MTZXSDK";

    /**
     * Kept by onCreate so that plugins can read the game activity's saved state later through
     * getSavedInstanceState.
     */
    public Bundle savedInstanceState;

    private DralelinSdk() {

    }

    /**
     * Returns the same object after the first call; the private constructor prevents any other way
     * of creating one.
     */
    public static DralelinSdk getInstance() {
        if (instance == null) {
            instance = new DralelinSdk();
        }
        return instance;
    }

    /**
     * 设置登录结果
     *
     * @param loginResult
     */
    public void setLoginResult(AimiLoginResult loginResult) {
        this.loginResult = loginResult;
        // init must already have set activity, because the preferences come from it; loginResult
        // must be non-null for getUid. commit writes synchronously, so the uid is on disk when
        // this returns.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("aimiplayer_userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userid", this.loginResult.getUid());
        editor.commit();
    }

    /**
     * 设置登录结果/登出结果 监听
     *
     * @param sdkResultListener
     */
    public void setSDKListener(AimiSdkResultListener sdkResultListener) {
        this.sdkResultListener = sdkResultListener;
    }

    /**
     * 设置activity 事件监听
     *
     * @param activityListener
     */
    public void setActivityListener(AimiIActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    /**
     * Null and duplicate listeners are ignored, so adding the same listener twice leaves one
     * entry.
     */
    public void addSDKListenerList(AimiSdkResultListener sdkResultListener) {
        if (!sdkListeners.contains(sdkResultListener) && sdkResultListener != null)
            sdkListeners.add(sdkResultListener);
    }

    public void addActivityListenerList(AimiIActivityListener activityListener) {
        if (!activityListeners.contains(activityListener) && activityListener != null)
            activityListeners.add(activityListener);
    }

    /**
     * 设置角色信息提交数据接口监听
     *
     * @param signCallListener
     */
    public void setRoleSubmitSignListener(AimiGetSubmitRoleSignListener signCallListener) {
        roleSignCallListener = signCallListener;
    }

    /**
     * Called only from init, after activity and sdkResultListener are set, so a failure here can
     * still reach the game's listener.
     */
    private void initSDK() {
        sdkVersionInfo = PluginManager.getInstance().loadVersionInfo(activity);
        // Without version info the method stops after a RESULT_FAILURE callback, and the account
        // and pay singletons are never initialized.
        if (sdkVersionInfo == null) {
            Log.e(LOG_TAG, "appid domain==============is null 初始化失败!!");
            getInstance().onResult(DralelinSdk.RESULT_FAILURE, "初始化失败");
            return;
        }
        // If the activity has no plugin config, debug plugins are registered instead; otherwise
        // the real config is loaded.
        if (!PluginManager.getInstance().hasPluginConfig(activity)) {
            PluginManager.getInstance().registerDebugPlugins();
        } else {
            PluginManager.getInstance().loadPluginConfig(activity);
        }
        PluginManager.getInstance().addChannelInfo(application, configData);
        // Account and pay are initialized last, once the plugins and channel info are registered.
        AimiSdkAccount.getInstance().init();
        AimiSdkPay.getInstance().init();
    }

    /**
     * The listener is set before initSDK so that the failure result it may send is delivered to
     * this listener.
     */
    public void init(Activity context, AimiSdkResultListener listener) {
        this.activity = context;
        Log.e(LOG_TAG, "开始init AimiSDK===");
        setSDKListener(listener);
        initSDK();
    }

    /**
     * 返回游戏activity
     */
    public Activity getContext() {
        return activity;
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    /**
     * 返回当前渠道标识
     */
    public String getCurrChannel() {
        // Returns "" both before configData is loaded and when the "channelid" key is absent; only
        // the first case is logged.
        if (null != configData && configData.contains("channelid")) {
            return configData.getString("channelid");
        }
        Log.e(LOG_TAG, "channelid is null");
        return "";
    }

    /**
     * 返回当前渠道名称
     */
    public String getCurrChannelName() {
        if (null != configData && configData.contains("channelname")) {
            return configData.getString("channelname");
        }
        return "";
    }

    public AimiSDKConfigData getConfigData() {
        return configData;
    }

    /**
     * 获取渠道登录回调结果
     */
    public AimiLoginResult getLoginResult() {
        return loginResult;
    }

    public AimiSDKVersionInfo getSDKVersionInfo() {
        return sdkVersionInfo;
    }

    /**
     * 回调结果接口统一处理函数
     *
     * @param code   结果码
     * @param result 消息体
     */
    public void onResult(int code, String result) {
        Log.i(" Action Result:", "code:" + code + ";msg:" + result);
        // The callback runs on a later main-loop pass, even if onResult was called on the main
        // thread.
        if (sdkResultListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    sdkResultListener.onResult(code, result);
                }
            });
        }
        // The list is read inside the runnable, so it is the list as it stands when the runnable
        // runs, not when onResult was called.
        if (!sdkListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiSdkResultListener listener : sdkListeners) {
                        listener.onResult(code, result);
                    }
                }
            });
    }

    /**
     * 充值结果回调统一处理函数
     *
     * @param payResult
     */
    public void onPayResult(AimiPayResult payResult) {
        if (sdkResultListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    sdkResultListener.onPayResult(payResult);
                }
            });
        }
        if (!sdkListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiSdkResultListener listener : sdkListeners) {
                        listener.onPayResult(payResult);
                    }
                }
            });

    }

    /**
     * 登陆结果回调统一处理函数
     *
     * @param loginResult
     */
    public void onLoginResult(AimiLoginResult loginResult) {
        if (sdkResultListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    sdkResultListener.onLoginResult(loginResult);
                }
            });

        }
        if (!sdkListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiSdkResultListener listener : sdkListeners) {
                        listener.onLoginResult(loginResult);
                    }
                }
            });
    }

    /**
     * 切换账号结果统一处理函数
     *
     * @param code         结果码
     * @param loginResult  登录结果
     * @param switchResult 切换账号结果
     */
    public void onSwitchAccountResult(int code, AimiLoginResult loginResult, String switchResult) {
        if (sdkResultListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    sdkResultListener.onSwitchAccountResult(code, loginResult, switchResult);
                }
            });
        }
        if (!sdkListeners.isEmpty()) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiSdkResultListener listener : sdkListeners) {
                        listener.onSwitchAccountResult(code, loginResult, switchResult);
                    }
                }
            });
        }
    }

    /**
     * 回调角色签名结果到游戏服
     *
     * @param code
     * @param sign
     */
    public void onGetRoleSignResult(int code, AimiRoleData sign) {
        if (roleSignCallListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    roleSignCallListener.onResult(code, sign);
                }
            });
        }
    }

    /**
     * Unlike most hooks, the single listener is called right away on the caller's thread, and only
     * the list is deferred.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (activityListener != null) {
            activityListener.onWindowFocusChanged(hasFocus);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onWindowFocusChanged(hasFocus);
                    }
                }
            });
    }

    /**
     * activity ActivityResult接口，其他事件参照实现
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both the single listener and the list are deferred here, and both receive the activity
        // stored by init rather than an activity parameter.
        if (activityListener != null) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    activityListener.onActivityResult(requestCode, resultCode, data, activity);
                }
            });
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onActivityResult(requestCode, resultCode, data, activity);
                    }
                }
            });
    }

    /**
     * application hook
     *
     * @param application
     * @param base
     */
    public void onAppAttachBaseContext(Application application, Context base) {
        // Stored first because the plugin and config loading below read it through
        // this.application.
        this.application = application;
        Log.e(LOG_TAG, "onAppAttachBaseContext 初始化成功");
        // MultiDex is installed before any plugin loading so that classes in secondary dex files
        // can be resolved.
        MultiDex.install(base);
        PluginManager.getInstance().loadPluginConfig(this.application);
        HttpManager.getInstance().setAsync(true);
        LogToFileUtil.appContext = application;
        // From this point, uncaught exceptions on every thread go to LogToFileUtil's CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new LogToFileUtil.CrashHandler());
        AimiLog.init(application);
        /**
         * 读取渠道配置信息
         */
        configData = PluginManager.getInstance().loadConfig(this.application);
        // Returns null when no such plugin exists; the cast and the later hooks then leave the
        // application listener unused.
        applicationListener = (AimiIApplicationListener) PluginManager.getInstance().createPlugin(3);
        if (applicationListener != null) {
            //子渠道的attachBaseContext回调
            applicationListener.onApplicationAttachBaseContext(base);
        }
    }

    /**
     * application hook
     *
     * @param application
     */
    public void onAppCreate(Application application) {
        // Calls applicationListener only if onAppAttachBaseContext created one; it creates nothing
        // itself.
        Log.e(LOG_TAG, "onAppCreate 初始化成功");
        if (applicationListener != null) {
            //子渠道的onCreate回调
            applicationListener.onApplicationCreate(application);
        }
    }

    /**
     * application hook
     *
     * @param application
     */
    public void onAppConfigurationChanged(Application application, Configuration newCfg) {
        if (applicationListener != null) {
            //子渠道的onConfigurationChanged回调
            applicationListener.onApplicationConfigurationChanged(newCfg);
        }
    }

    /**
     * application hook
     */
    public void onTerminate() {
        // The HTTP manager is shut down before the channel plugin's onTerminate runs.
        HttpManager.getInstance().shutdown();
        if (applicationListener != null) {
            //子渠道的onTerminate回调
            applicationListener.onTerminate();
        }
    }

    /**
     * activity hook
     */
    public void onCreate(Bundle savedInstanceState) {
        // Saved before the listeners run, so any of them can call getSavedInstanceState during
        // this event.
        this.savedInstanceState = savedInstanceState;
        // Receives the activity stored by init; if init has not run yet, listeners get null.
        if (activityListener != null) {
            activityListener.onCreate(savedInstanceState, activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onCreate(savedInstanceState, activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onResume() {
        if (activityListener != null) {
            activityListener.onResume(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onResume(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onPause() {
        if (activityListener != null) {
            activityListener.onPause(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onPause(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onDestroy() {
        if (activityListener != null) {
            activityListener.onDestroy(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onDestroy(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onStop() {
        if (activityListener != null) {
            activityListener.onStop(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onStop(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onStart() {
        if (activityListener != null) {
            activityListener.onStart(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onStart(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onBackPressed() {
        if (activityListener != null) {
            activityListener.onBackPressed(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onBackPressed(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onRestart() {
        if (activityListener != null) {
            activityListener.onRestart(activity);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onRestart(activity);
                    }
                }
            });
    }

    /**
     * activity hook
     */
    public void onNewIntent(final Intent intent) {
        if (activityListener != null) {
            activityListener.onNewIntent(intent, activity);
        }
        if (!activityListeners.isEmpty()) {
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onNewIntent(intent, activity);
                    }
                }
            });
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (activityListener != null) {
            activityListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            });
    }

    /**
     * activity hook
     *
     * @param newConfig
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        if (activityListener != null) {
            activityListener.onConfigurationChanged(newConfig);
        }
        if (!activityListeners.isEmpty())
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        listener.onConfigurationChanged(newConfig);
                    }
                }
            });
    }

    public void dispatchTouchEvent(final MotionEvent motionEvent) {
        // Only listeners that also implement AimiActivityExtendListener receive touch events;
        // other listeners are skipped.
        if (activityListener != null && activityListener instanceof AimiActivityExtendListener) {
            ((AimiActivityExtendListener) activityListener).dispatchTouchEvent(motionEvent);
        }
        if (!activityListeners.isEmpty()) {
            // A copy is taken because the framework may recycle the original event after dispatch
            // returns, before the posted runnable runs.
            final MotionEvent eventCopy = MotionEvent.obtain(motionEvent);
            getInstance().runMainThread(new Runnable() {
                @Override
                public void run() {
                    for (AimiIActivityListener listener : activityListeners) {
                        if (listener instanceof AimiActivityExtendListener) {
                            ((AimiActivityExtendListener) listener).dispatchTouchEvent(eventCopy);
                        }
                    }
                    // The copy is recycled after every list listener has used it, so listeners
                    // must not keep it past their call.
                    eventCopy.recycle();
                }
            });
        }
    }

    /**
     * Posting always queues the runnable, even on the main thread, so it runs after the current
     * call returns.
     */
    public void runMainThread(Runnable runnable) {
        if (mainHandler != null) {
            // mainHandler is set at construction, so the activity fallback runs only if this
            // public field is set to null; with no activity either, the runnable is dropped.
            mainHandler.post(runnable);
        } else {
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }


}
