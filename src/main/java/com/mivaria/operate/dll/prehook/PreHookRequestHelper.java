/*
 * Fetches a per-game feature configuration from the SDK gateway during startup. requestPreHook
 * first applies local overrides through ExtSettingHelper, then runs fetchPreHookResult on a worker
 * thread. That method reads the gateway domain and API version from the default SharedPreferences,
 * builds a form-style body with buildGameFeatureBody and posts it through HttpTool. The calling
 * thread is blocked only until the worker finishes or three seconds pass.
 */
package com.mivaria.operate.dll.prehook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivaria.operate.dll.WebClient.HttpTool;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: prehook 参数获取工具类
 */
public class PreHookRequestHelper {

    /**
     * Preference file and key that hold a JSON object of vending ids, which is read when the
     * request body is built.
     */
    public static final String prefFileName = "operate_pref";
    public static final String vendingIdsKey = "VendingIdsProvider.KEY_VENDING_IDS";

    public static void requestPreHook(final Context context, final int version, AlListener<JSONObject> callback) {
        final CountDownLatch latch = new CountDownLatch(1);
        ExtSettingHelper.initSetting(context);
        new Thread(() -> {
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                JSONObject result = fetchPreHookResult(context, pkgInfo.packageName, pkgInfo.versionCode, version);
                // The callback runs on this worker thread with a success result whose data may be
                // null. If the package lookup, the request or the JSON parsing throws, the
                // callback is not called at all.
                callback.onFinished(new AlResult<>(0, true, "", result));
            } catch (Exception exception) {
                AlLog.e("[GT] preHook error: " + exception.getMessage());
            }
            latch.countDown();
        }).start();
        try {
            // Waits at most three seconds. After a timeout this method returns, while the worker
            // may still call the callback later.
            latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            AlLog.e("[GT] preHook error: " + e.getMessage());
        }
    }

    public static JSONObject fetchPreHookResult(Context context, String packageName, int versionCode, int sdkVersionCode) throws JSONException {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String apiDomain = preferences.getString("sdk_api_domain", "https://gateway.example");
        String apiVersion = preferences.getString("sdk_api_version", "1.0");

        String gameFeatureAction = "tool-gameFeature";
        // With apiDomain X and version 1.0 this gives X/stk/sdk/v1.0/tool-gameFeature.
        String requestUrl = String.format("%s/stk/sdk/v%s/%s", apiDomain, apiVersion, gameFeatureAction);
        String body = buildGameFeatureBody(context, packageName, versionCode, sdkVersionCode);
        String responseData = HttpTool.doPostRequest(context, requestUrl , body);
        // An empty or null response yields null. Otherwise only the "result" member is returned,
        // which is null when that key is missing or is not an object.
        if (!TextUtils.isEmpty(responseData)) {
            AlLog.d("[GT] preHook responseData = " + responseData + " body = " + body);
            JSONObject responseJson = new JSONObject(responseData);
            return responseJson.optJSONObject("result");
        }
        return null;
    }

    public static String buildGameFeatureBody(Context context, String packageName, int versionCode, int sdkVersionCode) {
        StringBuilder body = new StringBuilder();
        body.append("game_package=").append(packageName);
        body.append("&game_version_code=").append(versionCode);
        body.append("&sdk_version_code=").append(sdkVersionCode);
        body.append("&is_emulator=").append(Device.isEmulator());
        // Each top-level key of the stored JSON becomes one more field, so {"a":"1","b":2} appends
        // &a=1 and &b=2 with the values added as-is. Malformed JSON is logged and the base fields
        // are kept.
        String vendingIds = SdkPreference.get(SdkPreference.instance(context, prefFileName), vendingIdsKey, "");
        AlLog.d("[GT] preHook reading from sp: %s", vendingIds);
        try {
            if (!TextUtils.isEmpty(vendingIds)) {
                JSONObject vendingIdsJson = new JSONObject(vendingIds);
                Iterator<String> iterator = vendingIdsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    body.append(String.format("&%s=", key));
                    body.append(vendingIdsJson.optString(key));
                }
            }
        } catch (Throwable throwable) {
            AlLog.e(throwable);
        }
        String bodyText = body.toString();
        AlLog.d("[GT] preHook request body: %s", bodyText);
        return bodyText;
    }
}
