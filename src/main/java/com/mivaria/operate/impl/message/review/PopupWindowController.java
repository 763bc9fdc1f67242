/*
 * Sends the review and games requests to endpoints under the provider's API base and decides when
 * the review popup appears. fetchCountdown asks the server for a delay. A delay of zero fetches
 * the float layer now, a positive delay installs a time observer that fetches it once accumulated
 * awake seconds reach the delay, and a negative one does nothing. Only one observer is held in the
 * static field, and removeTimeObserver detaches it before a new one is added. The remaining calls
 * post the device parameters, plus a flag or an id, and pass the outcome to a listener.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

public class PopupWindowController {

    /**
     * These URLs are built during static initialization, so the provider must already be available
     * when this class is first loaded.
     */
    public static final String countdownUrl = DLLImplApk.singleton().getProvider().apiStk() + "activity-countdown";
    public static final String floatLayerUrl = DLLImplApk.singleton().getProvider().apiStk() + "activity-floatLayer";
    public static final String evaluateUrl = DLLImplApk.singleton().getProvider().apiStk() + "activity-evaluate";
    public static final String downloadGamesUrl = DLLImplApk.singleton().getProvider().apiStk() + "activity-getDownloadGames";

    /**
     * The observer currently attached to the time machine, or null, kept so that it can be removed
     * later.
     */
    public static ImplTimeMachine.TimeObserver timeObserver;

    //fetch the countdown of the evaluation window
    public static void fetchCountdown() {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        Request.post().api(countdownUrl).body(params).execute(JSONModel.class, result -> {
            if (result.code() == 0) {
                JSONObject json = result.data().json();
                int duration = json.optInt("result");
                if (duration >= 0) {
                    if (duration == 0) {
                        PopupWindowController.fetchFloatLayer();
                    } else {
                        // Detaches any observer left from an earlier countdown, so two observers
                        // cannot both trigger a fetch.
                        PopupWindowController.removeTimeObserver();

                        ImplTimeMachine tm = ImplOpeProvider.getInstance().getTimeMachine();
                        // Example: with a duration of 120, every observation below 120 awake
                        // seconds does nothing, and the first one at or above 120 fetches and
                        // removes the observer, so the fetch happens once. The other reported sums
                        // are not used.
                        timeObserver = (isForeground, sumAwakeSeconds, sumAsleepSeconds, sumSeconds) -> {
                            if (sumAwakeSeconds >= duration) {
                                PopupWindowController.fetchFloatLayer();
                                PopupWindowController.removeTimeObserver();
                            }
                        };
                        tm.addTimeObserver(timeObserver);
                        tm.start();
                    }
                }
            }
        });
    }

    //fetch evaluate window data
    public static void fetchFloatLayer() {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        Request.post().api(floatLayerUrl).body(params).execute(ReviewPopupWindowModel.class, result -> {
            // Only a successful response shows the evaluation popup; a failure is dropped without
            // a retry.
            if (result.success()) {
                ReviewPopupWindow.showEvaluation(result.data());
            }
        });
    }

    public static void removeTimeObserver() {
        if (timeObserver != null) {
            ImplOpeProvider.getInstance().getTimeMachine().removeTimeObserver(timeObserver);
            timeObserver = null;
        }
    }

    public static void dismissPopup() {
        // Closing goes through the close broadcast rather than a reference to any particular
        // window.
        BasePopupWindow.sendCloseBroadcast();
    }

    /**
     * Submit the user's assessment
     *
     * @param hasValue sent as 0/1, whether the action is valuable
     * @param listener Requested callback
     */
    public static void submitAssessment(boolean hasValue, final AlListener<JSONObject> listener) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        String value = hasValue ? "1" : "0";
        params.put("assessment", value);
        Request.post().api(evaluateUrl).body(params).execute(JSONModel.class, result -> {
            // Both branches call the listener, with OK and the response JSON on success, or BAD
            // and an empty JSONObject rather than null on failure.
            if (result.success()) {
                listener.onFinished(new AlResult<>(AlResult.OK, result.data().json()));
            } else {
                listener.onFinished(new AlResult<>(AlResult.BAD, new JSONObject()));
            }
        });
    }

    /**
     * get apk download list
     *
     * @param apkId    apk id
     * @param listener Requested callback
     */
    public static void fetchDownloadGames(String apkId, final AlListener<GamesPopupWindowModel> listener) {
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        // The given apk id is sent as aid, and the listener receives the parsed
        // GamesPopupWindowModel result directly.
        params.put("aid", apkId);
        Request.post().api(downloadGamesUrl).body(params).execute(GamesPopupWindowModel.class, listener);
    }

}
