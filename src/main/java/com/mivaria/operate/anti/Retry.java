/*
 * Rate-limits retries of an anti-addiction status check through static state shared by all
 * callers. fetchStatus calls the configured retry-check API and then hands off to tryRetry.
 * tryRetry lets a retry through only when no countdown is running, and then starts one. Each
 * finished countdown raises retryCount, up to 3, so the next wait is longer. The checking flag
 * makes later fetchStatus calls skip the network until resetChecking clears it, and fetching stops
 * a second request from starting while one is in flight.
 */
package com.mivaria.operate.anti;

import android.os.CountDownTimer;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

class Retry {

    public static CountDownTimer countDownTimer;

    public static int waitSeconds;

    public static int retryCount;

    public static boolean checking;

    public static boolean fetching;

    public static int getRetryCount() {
        return retryCount;
    }

    public static int incrementRetryCount() {
        return retryCount++;
    }

    public static int decrementWait() {
        return waitSeconds--;
    }

    public static CountDownTimer getTimer() {
        return countDownTimer;
    }

    public static CountDownTimer setTimer(CountDownTimer timer) {
        countDownTimer = timer;
        return countDownTimer;
    }

    public static void resetChecking() {
        checking = false;
    }

    public static void startCountDown() {
        // 等待秒数随重试次数递增
        waitSeconds = 15 + retryCount * 5;
        // Example: retryCount 2 gives 25 seconds, ticking once a second. onFinish stops raising
        // retryCount at 3, so the longest wait is 30 seconds.
        countDownTimer = new CountDownTimer(waitSeconds * 1000L, 1000) {
            @Override
            public void onTick(long l) {
                decrementWait();
            }

            @Override
            public void onFinish() {
                if (getRetryCount() < 3) {
                    incrementRetryCount();
                }
                getTimer().cancel();
                waitSeconds = 0;
                setTimer(null);
            }
        };
        countDownTimer.start();
    }

    public static void tryRetry(AlListener<Void> alListener) {
        checking = true;
        // A retry passes only after the previous countdown has fully finished, because onFinish
        // both zeroes waitSeconds and clears the timer.
        if (waitSeconds <= 0 && countDownTimer == null) {
            if (retryCount > 0) {
                ActivityExt.toast(Res.string("thee_ope_request_error"));
            }
            startCountDown();
            alListener.onFinished(AlResult.OK);
        } else {
            alListener.onFinished(AlResult.BAD);
            ActivityExt.toast(Res.string("thee_ope_request_retry_frequent"));
        }
    }

    public static void fetchStatus(AlListener<Void> alListener) {
        if (checking) {
            tryRetry(alListener);
            return;
        }
        // While a request is in flight, further calls return without touching their listener.
        if (!fetching) {
            fetching = true;
            String url = OperateProvider.getInstance().getConfigModel().antiConfig.retryCheckApi;
            Request.get().api(url).execute(result -> {
                fetching = false;
                if (result.success()) {
                    checking = true;
                    tryRetry(alListener);
                } else {
                    checking = false;
                    alListener.onFinished(AlResult.OK);
                    ActivityExt.toast(Res.string("thee_ope_network_error"));
                }
            });
        }
    }
}
