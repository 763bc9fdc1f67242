/*
 * Runs a one-shot call to an external app and hands its result back to a listener. start opens a
 * translucent host activity that shows the given subclass as a fragment, passes the caller's
 * bundle under ARGS_KEY and keeps the listener in a static field. In onCreate the fragment checks
 * that the SDK is ready, builds the route intent from those arguments and launches it for a
 * result. onActivityResult or notifyFailure then reports to the listener and clears it. Subclasses
 * supply the request code and turn a successful result intent into JSON.
 */
package com.mivaria.operate.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.data.DataListener;

import org.json.JSONObject;

/**
 * Caller that start cloud action with specify class, and use any result delivered.
 */
public abstract class CloudActionCaller extends MediatorFragment {

    public static final String ARGS_KEY = "CloudActionCaller.CLOUD_ACTION_ARGS";

    /**
     * Shared by every subclass, so only one call can be pending, and a new start replaces the
     * listener of any call still waiting. It is cleared after each report, so each listener fires
     * at most once.
     */
    public static DataListener<JSONObject> resultListener;

    /**
     * Called only for RESULT_OK with a non-null intent; the subclass must call the listener
     * itself.
     */
    public abstract void deliverResult(Intent result, DataListener<JSONObject> listener);

    public abstract int getRequestCode();

    public static void start(Activity activity, Class<? extends CloudActionCaller> callerClass, Bundle args, DataListener<JSONObject> listener) {
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(callerClass)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .arg(ARGS_KEY, args)
                .start();
        resultListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without SDK options or a ready context no call is made, and the listener gets code 3
        // with the not-initialized message.
        if (TheeOperate.getOptions() == null || !OperateProvider.getInstance().isContextReady()) {
            notifyFailure(Res.getString(Res.string("thee_ope_init_not_yet")));
            return;
        }

        Intent callIntent = buildIntent();
        Activity activity = getActivity();

        AlLog.v("[CLOUD] create client call intent, %s", Misc.toJSONObject(callIntent));

        if (AlChecker.isActivityValid(activity)) {
            try {
                startActivityForResult(callIntent, getRequestCode());
                // Passing 0 for both animations suppresses the transition into the external app.
                activity.overridePendingTransition(0, 0);
            } catch (Exception e) {
                AlLog.e(e, "[CLOUD] create client call intent failed: %s", e.getMessage());
                // A failed launch is reported, the listener gets code 3 and the fragment closes.
                new OpeExpReport()
                        .event("operate.cloud.call_remote")
                        .intent(callIntent)
                        .exception(e)
                        .source(getClass().getSimpleName())
                        .report();
                notifyFailure(Res.getString(Res.string("thee_ope_cloud_result_failure_normal")));
                close();
            }
        } else {
            // An invalid host activity also gives code 3, with its own message.
            notifyFailure(Res.getString(Res.string("thee_ope_cloud_result_activity_invalid")));
        }
    }

    /**
     * Targets a fixed action and package, so only that app can receive the intent. The bundle
     * stored under ARGS_KEY is copied in flat as extras, and missing arguments give an intent with
     * no extras.
     */
    public final Intent buildIntent() {
        Intent cloudIntent = new Intent("com.ssbq.vending.action.ROUTE");
        cloudIntent.setPackage("com.ssbq.vending");

        Bundle arguments = getArguments();
        Bundle callData = null != arguments ? arguments.getBundle(ARGS_KEY) : null;
        if (null != callData) {
            cloudIntent.putExtras(callData);
        }
        return cloudIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, but the fragment still closes below.
        if (requestCode == getRequestCode()) {
            AlLog.v("[CLOUD] receive cloud action result, requestCode: %s, resultCode: %s, intent: %s, hasListener: %s",
                    requestCode, resultCode, Misc.toJSONObject(data), null != resultListener);
            DataListener<JSONObject> listener = resultListener;
            if (listener != null) {
                // Code mapping: RESULT_OK with data goes to deliverResult, RESULT_OK without data
                // gives 3, and any other result code, such as a cancel, gives 4.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        deliverResult(data, listener);
                    } else {
                        listener.onFinished(3, Res.getString(Res.string("thee_ope_cloud_result_missing_data")), null);
                    }
                } else {
                    listener.onFinished(4, Res.getString(Res.string("thee_ope_cloud_result_cancel_or_timeout")), null);
                }
                resultListener = null;
            }
        }
        // Closes whatever the outcome, so the host ends once a result arrives.
        close();
    }

    /**
     * Reports code 3 with the given message and clears the listener. When no listener is pending,
     * for example after a result was already delivered, nothing happens.
     */
    public final void notifyFailure(String message) {
        DataListener<JSONObject> listener = resultListener;
        if (listener != null) {
            listener.onFinished(3, message, null);
            resultListener = null;
        }
    }
}
