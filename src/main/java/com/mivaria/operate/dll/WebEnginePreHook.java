package com.mivaria.operate.dll;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.dll.WebClient.MyWebViewClientInterface;
import com.mivaria.operate.dll.WebClient.MyWebViewClientSystem;
import com.mivaria.operate.dll.WebClient.SpeedConf;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebClient.WebEngineInfo;
import com.mivaria.operate.dll.prehook.PreHookRequestHelper;
import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import top.canyie.pine.Pine;
import top.canyie.pine.callback.MethodHook;

public class WebEnginePreHook {
    public static final String TAG = "OPERATE";
    public static boolean webSpeedUp = false;
    public static MyWebViewClientInterface webViewClientInterface;

    public static void changewebspeed(double value) {
        AlLog.v("[GT] change speed: value = " + value);
        double myvalue = 0;
        if (value == 0) {
            myvalue = 1 / 10.0;
        } else {
            myvalue = value;
        }
        if (webViewClientInterface != null) {
            webViewClientInterface.changespped(myvalue);
        }
    }

    public static void preHook(Context context, int sdkVerCode) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        PreHookRequestHelper.requestPreHook(context, sdkVerCode, result -> {
            boolean bingo = false;
            if (result.success()) {
                JSONObject data = result.data();
                if (data != null) {
                    SpeedConf speedConf = new SpeedConf(data);
                    SpeedConf.InitType initType = speedConf.initType;
                    if (initType.type == 1) {
                        String change = initType.changeWord;
                        String replace = initType.replaceWord;
                        if (!TextUtils.isEmpty(change) && !TextUtils.isEmpty(replace) && !TextUtils.isEmpty(initType.fileName)) {
                            bingo = true;
                            WebEngineConf.getInstance().setSpeedUpWord(speedConf.webSpeedGear);
                            if (speedConf.webRulesFirst == 0) {
                                WebEngineConf.getInstance().setFilename(initType.fileName);
                                WebEngineConf.getInstance().setChangeword(change);
                                WebEngineConf.getInstance().setReplaceword(replace);
                            } else {
                                WebEngineConf.getInstance().setIs_default(true);
                                if (speedConf.ccWeb != null) {
                                    WebEngineInfo info_cc = new WebEngineInfo(TextUtils.isEmpty(speedConf.ccWeb.matchReg) ? "(.*)([/_])cc(.|-)?[0-9a-z]*.js$" : speedConf.ccWeb.matchReg, TextUtils.isEmpty(speedConf.ccWeb.changeWord) ? "t*=this.timeScale;" : speedConf.ccWeb.changeWord, TextUtils.isEmpty(speedConf.ccWeb.replaceWord) ? "t*=this.timeScale*window.JObject.getTimescale();" : speedConf.ccWeb.replaceWord);
                                    WebEngineConf.getInstance().setWebinfocc(info_cc);
                                }
                                if (speedConf.layaWeb != null) {
                                    WebEngineInfo info_laya = new WebEngineInfo(TextUtils.isEmpty(speedConf.layaWeb.matchReg) ? "(.*)((laya[-a-z0-9]*|engine|login|spine-core(.*))(?!\\.json)(.core|.min|.js)|Game(Main|Enter)|boudle|system.js)(.*)" : speedConf.layaWeb.matchReg, TextUtils.isEmpty(speedConf.layaWeb.changeWord) ? "this._lastTimer)*this.scale" : speedConf.layaWeb.changeWord, TextUtils.isEmpty(speedConf.layaWeb.replaceWord) ? "this._lastTimer)*this.scale*window.JObject.getTimescale()" : speedConf.layaWeb.replaceWord);
                                    WebEngineConf.getInstance().setWebinfolaya(info_laya);
                                }
                                if (speedConf.cocosWeb != null) {
                                    WebEngineInfo info_cocos = new WebEngineInfo(TextUtils.isEmpty(speedConf.cocosWeb.matchReg) ? "cocos2d-js-min" : speedConf.cocosWeb.matchReg, TextUtils.isEmpty(speedConf.cocosWeb.changeWord) ? "this._lastUpdate=t" : speedConf.cocosWeb.changeWord, TextUtils.isEmpty(speedConf.cocosWeb.replaceWord) ? "this._lastUpdate=t,this._deltaTime*=window.JObject.getTimescale()" : speedConf.cocosWeb.replaceWord);
                                    WebEngineConf.getInstance().setWebinfococos(info_cocos);
                                }
                                if (speedConf.egretWeb != null) {
                                    WebEngineInfo info_egret = new WebEngineInfo(TextUtils.isEmpty(speedConf.egretWeb.matchReg) ? "(.*)((egret|engine|initial|dexie)(.min|_merge))(.*)" : speedConf.egretWeb.matchReg, TextUtils.isEmpty(speedConf.egretWeb.changeWord) ? "null" : speedConf.egretWeb.changeWord, !TextUtils.isEmpty(speedConf.egretWeb.replaceWord) ? speedConf.egretWeb.replaceWord : "null");

                                    WebEngineConf.getInstance().setWebinfo_egret(info_egret);
                                }
                            }
                        }
                    }
                }
            }
            countDownLatch.countDown();
            WebEngineConf.getInstance().setIsWebSpeedUp(bingo);
        });

        try {
            if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
                WebEngineConf.getInstance().setIsWebSpeedUp(false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public static void setMyWebViewClientInterface(MyWebViewClientInterface aWebViewClientInterface) {
        webViewClientInterface = aWebViewClientInterface;
    }

    public static boolean applyWebEngineHook(String filename, String changeword, String replacejs) {
        AlLog.v("[GT] apply web engine hook");
        WebEngineConf.getInstance().setFilename(filename);
        WebEngineConf.getInstance().setChangeword(changeword);
        WebEngineConf.getInstance().setReplaceword(replacejs);
        Log.e(TAG, "[GT] apply web engine success");
        try {
            Method setWebViewClientMethod = WebView.class.getDeclaredMethod("setWebViewClient", WebViewClient.class);
            Pine.hook(setWebViewClientMethod, new MethodHook() {
                @Override
                public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                    super.afterCall(callFrame);
                }

                @Override
                public void beforeCall(Pine.CallFrame callFrame) throws Throwable {
                    super.beforeCall(callFrame);

                    AlLog.v("[GT] Hook apply web engine success");
                    Log.e(TAG, "[GT] Hook apply web engine success");

                    WebViewClient oldClient = (WebViewClient) callFrame.args[0];
                    if (oldClient == null) return;
                    String oldClientClassName = oldClient.getClass().getName();

                    if (!oldClientClassName.contains("com.mivaria.operate.support")) {
                        android.util.Log.e(TAG,"[GT] 当前hook的client是："+oldClientClassName);
                        AlLog.v("[GT] 当前hook的client是："+oldClientClassName);
                        MyWebViewClientSystem newwvclinet = new MyWebViewClientSystem();
                        // Added before the WebView loads, so the first page sees the bridge.
                        ((WebView) callFrame.thisObject).addJavascriptInterface(newwvclinet, "JObject");
                        newwvclinet.bridgeAdded = true;
                        callFrame.args[0] = newwvclinet;
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }


}
