/*
 * Asks the cloud client to quit the current game session by starting the quit route intent from
 * the provider's current activity. No result is awaited. When the activity is invalid or the
 * launch throws, the failure is only logged and reported.
 */
package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.util.Map;

public class CloudContainerQuit implements CloudActionRunner {

    public static final String ROUTE = "sdk/quit_game";

    @Override
    public void dispatch(String pkg, String version, Map<String, String> extra) {
        // The route is fixed; the package, version and extras come from the caller.
        Intent callIntent = new CloudCallParams(ROUTE)
                .packageName(pkg)
                .version(version)
                .extras(extra)
                .build();
        AlLog.v("[CLOUD] create client call intent, %s", Misc.toString(callIntent));

        Activity activity = OperateProvider.getInstance().getActivity();
        if (AlChecker.isActivityValid(activity)) {
            try {
                activity.startActivity(callIntent);
                activity.overridePendingTransition(0, 0);
            } catch (Exception e) {
                AlLog.e(e, "[CLOUD] start quit cloud container failed: %s", e.getMessage());
                new OpeExpReport()
                        .event("operate.cloud.call_remote")
                        .intent(callIntent)
                        .exception(e)
                        .source(getClass().getSimpleName())
                        .report();
            }
        } else {
            // This report carries the route and a reason instead of an exception, since nothing
            // was thrown.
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
