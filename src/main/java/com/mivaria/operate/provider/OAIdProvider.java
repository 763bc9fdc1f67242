/*
 * Resolves the device's OAID and reports it, or a failure, to the listener given to fetchOaId. A
 * value kept in SdkPreference under "oaid" is reused at once. Otherwise, strategy 2 posts to the
 * server for a certificate and starts the MSA SDK with it, whose answer comes to onSupport, and
 * falls back to BDReporter when no certificate arrives; strategy 1 asks BDReporter directly; other
 * values fail. Found IDs pass through storeOaId, and every outcome goes through finish, which uses
 * the callback and startTime of the latest fetchOaId. certInited lives on the instance, so the
 * certificate is set up once per provider.
 */
package com.mivaria.operate.provider;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.report.dist.BDReporter;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.mivaria.operate.support.persist.SdkPreference;

class OAIdProvider implements IIdentifierListener {

    /**
     * Milliseconds, passed to MdidSdkHelper.setGlobalTimeout before each InitSdk call.
     */
    public static final int TIMEOUT_MS = 5000;
    public long startTime;
    /**
     * Holds only the listener of the most recent fetchOaId; finish and every asynchronous branch
     * report to it, so overlapping fetches share one target.
     */
    public AlListener<String> callback;

    /**
     * Set once InitCert succeeds, after which later initMsa calls skip loading the library and the
     * certificate.
     */
    public boolean certInited = false;

    public OAIdProvider() {}

    /**
     * Resets startTime and callback, then either ends at once (cached ID or disabled strategy) or
     * starts an asynchronous lookup that ends in finish.
     */
    public void fetchOaId(Context context, AlListener<String> listener) {
        startTime = System.currentTimeMillis();
        this.callback = listener;
        AlLog.v("[IDS] start init at time: %s", startTime);
        // A stored non-empty OAID skips every network and SDK step; only storeOaId writes this
        // key.
        String oaId = SdkPreference.get("oaid", "");
        if (!TextUtils.isEmpty(oaId)) {
            AlLog.v("[IDS] Using locally stored OAId: %s", oaId);
            finish(true, oaId);
            return;
        }

        // Precondition: the config model and its semConfig are loaded before this call.
        final ConfigModel.SemConfig semConfig = OperateProvider
                .getInstance().getConfigModel().semConfig;
        int oaIdStrategy = semConfig.oaIdStrategy;
        AlLog.v("[IDS] use strategy: %s(2:sdk, 1:bd, 0:none)", oaIdStrategy);
        if (oaIdStrategy == 2) {
            fetchFromSemServer(new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> result) {
                    boolean success = result.success();
                    // Records on the shared config whether the certificate request succeeded.
                    semConfig.caObtained = success;
                    if (success) {
                        initMsa(context, result.data());
                    } else {
                        // A failed certificate request, for any reason, falls back to BDReporter
                        // instead of failing the fetch.
                        fetchFromBd(context, listener);
                    }
                }
            });
        } else if (oaIdStrategy == 1) {
            fetchFromBd(context, listener);
        } else {
            // Any strategy other than 1 or 2, e.g. 0, fails with this message, which finish also
            // reports.
            finish(false, "get oaId disabled");
        }
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        if (idSupplier == null) {
            AlLog.e("[IDS] onSupport: supplier is null");
            finish(false, "onSupport: supplier is null");
            return;
        }
        String oaId = idSupplier.getOAID();
        if (!TextUtils.isEmpty(oaId)) {
            AlLog.v("[IDS] MSA-SDK oaId: %s", oaId);
            storeOaId(oaId);
        } else {
            AlLog.e("[IDS] onSupport: %s", "OAId is empty");
            finish(false, "OAId is empty");
        }
    }

    public final void storeOaId(String oaId) {
        // The pattern needs zero groups joined by hyphens, so "0000-0000" or an all-zero
        // 8-4-4-4-12 ID is rejected and never cached, while "0000" alone (no hyphen) or any ID
        // with a non-zero digit is stored and returned.
        if (oaId.matches("0+(-0+)+")) {
            AlLog.v("[IDS] onSupport: OAId obtained but like '00000000-0000-0000-0000-000000000000': %s", oaId);
            finish(false, "oaId like '0*-0*-0*'");
        } else {
            SdkPreference.set("oaid", oaId);
            AlLog.v("[IDS] onSupport: OAId obtained and stored: %s", oaId);
            finish(true, oaId);
        }
    }

    /**
     * Success passes code 0, true, "ok" and the OAID; failure passes code 3, false and the
     * message, and only failures are also sent as an OpeExpReport. With no callback set, nothing
     * is delivered or reported.
     */
    public final void finish(boolean success, String message) {
        AlLog.v("[IDS] read from sdk, consumed: %s(ms)", System.currentTimeMillis() - startTime);
        if (callback != null) {
            if (success) {
                callback.onFinished(new AlResult<>(0, true, "ok", message));
            } else {
                callback.onFinished(new AlResult<>(3, false, message));

                new OpeExpReport().type("init.oaid").message(message).report();
            }
        }
    }

    /**
     * Only a successful, non-empty BDReporter result goes to storeOaId; anything else fails with
     * BDReporter's own message.
     */
    public final void fetchFromBd(Context context, AlListener<String> listener) {
        BDReporter.fetchTtOaId(context, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                String data = result.data();
                if (result.success() && !TextUtils.isEmpty(data)) {
                    AlLog.v("[BD-CONVERTOR] BD-SDK oaId: %s", data);
                    storeOaId(data);
                } else {
                    finish(false, result.message());
                }
            }
        });
    }

    /**
     * Catches Throwable, so a missing or unloadable native library (UnsatisfiedLinkError) is only
     * logged and InitCert below decides the outcome.
     */
    public final void loadMsaLibrary() {
        try {
            System.loadLibrary("msaoaidsec");
        } catch (Throwable e) {
            AlLog.e(e, "load library 'msaoaidsec' error: %s", e.getMessage());
        }
    }

    /**
     * Posts the device params from getParams to the configured caApi and returns the "ca" string
     * of the JSON reply. A missing config or empty caApi, a failed request or an empty "ca" all
     * come back as failures with code 3 or the request's own result.
     */
    public final void fetchFromSemServer(final AlListener<String> callback) {
        ConfigModel config = OperateProvider.getInstance().getConfigModel();
        if (config != null && config.semConfig != null && !TextUtils.isEmpty(config.semConfig.caApi)) {
            ChainedMap params = OperateProvider.getInstance().getParams();
            Request.post()
                    .api(ApiProvider.buildUrl(config.semConfig.caApi))
                    .body(params)
                    .execute(JSONModel.class, result -> {
                        if (result.success()) {
                            String ca = result.data()
                                    .json().optString("ca");
                            if (!TextUtils.isEmpty(ca)) {
                                callback.onFinished(new AlResult<>(AlResult.OK, ca));
                            } else {
                                callback.onFinished(new AlResult<>(3, false, "ca is empty"));
                            }
                        } else {
                            callback.onFinished(new AlResult<>(result));
                        }
                    });
        } else {
            callback.onFinished(new AlResult<>(3, false, "no sem config"));
        }
    }

    /**
     * Sets up the certificate once, then starts the MSA SDK with this provider as its listener; a
     * certificate failure or exception ends the fetch before InitSdk runs.
     */
    public final void initMsa(Context context, String ca) {
        AlLog.v("[IDS] read oaId use MSA...");
        if (!certInited) {
            loadMsaLibrary();
            try {
                if (!MdidSdkHelper.InitCert(context, ca)) {
                    AlLog.e("[IDS] Certificate init failed");
                    finish(false, "Certificate init failed");
                    return;
                }
            } catch (Throwable e) {
                AlLog.e("[IDS] Certificate init error: %s", e.getMessage());
                finish(false, "Certificate initialization error: " + e.getMessage());
                return;
            }
            // Reached only when InitCert returned true, so a failed certificate is tried again on
            // the next call.
            certInited = true;
        }

        int resFlag = 0;
        try {
            MdidSdkHelper.setGlobalTimeout(TIMEOUT_MS);
            // certInited is always true by this line, so the last two flags passed are false.
            resFlag = MdidSdkHelper.InitSdk(context, AlLog.debuggable(), true, !certInited,
                    !certInited, this);
        } catch (Error e) {
            AlLog.e("[IDS] InitSdk error %s", e);
            resFlag = 1008612; // 初始化 SDK 出错
        }

        // For these two codes nothing is finished here, leaving the outcome to onSupport; any
        // other code, including the one set in the catch, ends the fetch as a failure.
        if (resFlag == 1008614 || resFlag == 1008610) {
            AlLog.e("[IDS] unknown code: %s", resFlag);
        } else {
            AlLog.e("[IDS] InitSdk returned error code: %s", resFlag);
            finish(false, String.format("get OAId error; resultCode=%s", resFlag));
        }
    }
}
