/*
 * Counts foreground play time in INTERVAL steps on a TimeMachine, skipping ticks while an
 * anti-addiction dialog is shown. It reports the running total to the listener on the first tick
 * at or past each multiple of the heartbeat cycle. Each counted step is also added to the user's
 * stored duration.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class AntiForegroundTask {
    public TimeMachine timeMachine;
    public TimeMachine.TimeObserver observer;
    public int cycle;
    public long elapsed;
    public final static int INTERVAL = 5;
    public final AntiPresenter presenter;

    public AntiForegroundTask(AntiPresenter presenter) {
        this.presenter = presenter;
    }

    //开始运行前台防沉迷任务
    public void start(final AlListener<Long> listener) {
        cycle = OperateProvider.getInstance().getConfigModel().anti.heartbeatCycle;
        // stop() resets elapsed to 0 and removes any earlier observer, so each start counts from
        // zero with a single observer.
        stop();

        timeMachine = new TimeMachine(INTERVAL);
        observer = (isRunning, time, elapsedTime, totalTime) -> {
            //防沉迷弹窗显示中或计时已停止时不累计时长
            if (presenter.isLogin() || !timeMachine.isActive()) {
                return;
            }
            elapsed += INTERVAL;
            // With cycle 60 it fires at 60 and 120; with cycle 7 it fires at 10 (10%7=3) and 15
            // (15%7=1) but not at 20 (20%7=6).
            if (elapsed % cycle < INTERVAL) {
                listener.onFinished(new AlResult<>(AlResult.OK, (long) elapsed));
            }
            AntiSharedPreferences.addDuration(OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid(), INTERVAL);
        };
        timeMachine.addTimeObserver(observer);
        timeMachine.start();
    }

    public void stop() {
        elapsed = 0;
        if (timeMachine != null && observer != null) {
            timeMachine.stop();
            timeMachine.removeTimeObserver(observer);
            timeMachine = null;
            observer = null;
        }
    }

    public void setCycle(int interval) {
        cycle = interval;
    }
}
