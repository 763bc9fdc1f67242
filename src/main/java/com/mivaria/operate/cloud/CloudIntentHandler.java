/*
 * Forwards intents that would open other apps or links to the cloud client instead of starting
 * them locally. handleIntent flattens the intent into a string map, with the action under target
 * plus any package and URI. dispatch wraps that map in an intent for the external-action route and
 * launches it from the provider's current activity. As with the quit route, no result comes back,
 * and failures are only logged and reported.
 */
package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.IntentHandler;

import java.util.Map;

public class CloudIntentHandler implements CloudActionRunner, IntentHandler {

    public static final String ROUTE = "sdk/external_action";

    @Override
    public void handleIntent(Intent intent) {
        // The action is recorded first; package and uri are added only when they are set.
        ChainedMap extra = new ChainedMap<>()
                .chain("target", intent.getAction());

        String pkg = intent.getPackage();
        if (!TextUtils.isEmpty(pkg)) {
            extra.chain("package", pkg);
            // For this one package a prompt string from resources is added as well.
            if ("com.tencent.mm".equals(pkg)) {
                extra.chain("prompt", Res.getString(Res.string("thee_ope_cloud_uc_wechat_not_installed")));
            }
        }

        Uri uri = intent.getData();
        if (uri != null) {
            extra.chain("uri", uri.toString());
        }

        // Package and version are empty because the target is described inside the extras.
        dispatch("", "", extra);
    }

    @Override
    public void dispatch(String pkg, String appVersion, Map<String, String> extra) {
        Intent callIntent = new CloudCallParams(ROUTE)
                .packageName(pkg)
                .version(appVersion)
                .extras(extra)
                .build();
        AlLog.v("[CLOUD] create client call intent, %s", Misc.toJSONObject(callIntent));

        Activity activity = OperateProvider.getInstance().getActivity();
        if (AlChecker.isActivityValid(activity)) {
            try {
                activity.startActivity(callIntent);
                activity.overridePendingTransition(0, 0);
            } catch (Exception e) {
                AlLog.e(e, "[CLOUD] start external action failed: %s", e.getMessage());
                new OpeExpReport()
                        .event("operate.cloud.call_remote")
                        .intent(callIntent)
                        .exception(e)
                        .source(getClass().getSimpleName())
                        .report();
            }
        } else {
            new OpeExpReport()
                    .event("operate.cloud.call_remote")
                    .intent(callIntent)
                    .extra("router", ROUTE)
                    .extra("reason", "start client call failed, activity invalid")
                    .source(getClass().getSimpleName())
                    .report();
        }
    }
}
