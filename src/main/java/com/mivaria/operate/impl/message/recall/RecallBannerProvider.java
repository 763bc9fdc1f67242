/*
 * Polls the activity-notice endpoint on the main-thread handler and shows a RecallBannerDialog
 * whenever a response carries banner data. refresh clears any pending poll and requests with time
 * 0. Each successful response schedules the next fetchNotice after nextTime seconds and passes the
 * epoch seconds taken at that response as the next "time". At most one scheduled poll is held, in
 * pendingRefresh.
 */
package com.mivaria.operate.impl.message.recall;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

/**
 * 查询并控制回归浮窗展示
 */
public class RecallBannerProvider {

    /**
     * The URL is built once, when the class is initialized, from the provider's apiStk value.
     */
    public static final String ACTIVITY_NOTICE_URL = DLLImplApk.singleton().getProvider().apiStk() + "activity-notice";
    public Runnable pendingRefresh;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void refresh() {
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        }
        fetchNotice(0);
    }

    public final void fetchNotice(long time) {
        String token = DLLImplApk.singleton().getProvider().getToken();
        // With no token, the scheduled poll is removed and no request is sent, so polling stops
        // until refresh is called again.
        if (TextUtils.isEmpty(token)) {
            if (pendingRefresh != null) {
                handler.removeCallbacks(pendingRefresh);
            }
            return;
        }
        Map<String, String> data = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        data.put("time", String.valueOf(time));

        Request.post()
                .api(ACTIVITY_NOTICE_URL)
                .body(data)
                .execute(RecallBannerModel.class, result -> {
                    if (result.success() && result.data() != null) {
                        long delayTime = result.data().nextTime;
                        // For example, a nextTime of 300 schedules the next request 300000 ms
                        // later. That request sends the epoch seconds captured here as "time".
                        final long curTime = System.currentTimeMillis() / 1000;
                        // Any earlier pending poll is removed first, so replies that overlap never
                        // leave two polling chains running.
                        if (pendingRefresh != null) {
                            handler.removeCallbacks(pendingRefresh);
                        }
                        pendingRefresh = () -> fetchNotice(curTime);
                        handler.postDelayed(pendingRefresh, delayTime * 1000);

                        if (result.data().hasData) {
                            // A new dialog is created for every response that has data, and it is
                            // attached to the provider's current game activity.
                            new RecallBannerDialog(ImplOpeProvider.getInstance().getGameActivity(), result.data()).show();
                        }
                    }
                });
    }
}
