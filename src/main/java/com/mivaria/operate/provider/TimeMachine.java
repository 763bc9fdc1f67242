/*
 * Tracks app activity time: once started, a background task samples App.isForeground every
 * periodSeconds, and the main-thread relay turns each sample into added seconds, a switch action
 * when the state changed, and a tick to every time observer. Action observers get only the launch
 * action and foreground/background switches; time observers get every sample. The abstract task
 * classes give observers a period or threshold, and the condition tasks can unregister from the
 * singleton's machine.
 */
package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.mivaria.operate.support.App;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 平台-SDK计时服务
 */
public class TimeMachine {

    /**
     * Handles periodic foreground checks: a background scheduler samples App.isForeground, and the
     * result is posted to the main looper so accumulatedSeconds, active and the observer callbacks are
     * all updated on the main thread.
     */
    public static final int MSG_WATCH = 0x00FF;

    /**
     * Copy-on-write lists let an observer unregister itself inside onTick or onAction; the running
     * loop keeps iterating its snapshot without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<TimeObserver> timeObservers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ActionObserver> actionObservers = new CopyOnWriteArrayList<>();
    /**
     * Taken at construction, not at start, so the ticks passed to observers include any time
     * before start was called.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    public final long periodSeconds;

    /**
     * 前后台切换过程的累积时间
     */
    public long accumulatedSeconds;
    /**
     * active starts false and is set true by startWatching; started makes startWatching schedule
     * only once.
     */
    public boolean active, started;
    public ScheduledFuture<?> watchFuture;

    /**
     * Bound to the main looper, so StateRelay and every observer callback it triggers run on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new StateRelay());

    public TimeMachine(long periodSeconds) {
        this.periodSeconds = periodSeconds;
    }

    public void start() {
        startWatching(0);
    }

    /**
     * Cancels the schedule but leaves started true, so a later start or startWatching does not
     * schedule again.
     */
    public void stop() {
        if (watchFuture != null) {
            watchFuture.cancel(true);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void addTimeObserver(TimeObserver observer) {
        timeObservers.add(observer);
    }

    public void removeTimeObserver(TimeObserver observer) {
        timeObservers.remove(observer);
    }

    public void addActionObserver(ActionObserver observer) {
        actionObservers.add(observer);
    }

    /**
     * delaySeconds is the wait before the first sample; periodSeconds must be positive or
     * scheduleAtFixedRate throws IllegalArgumentException. The launch action is sent and active
     * set before scheduling, so a first foreground sample counts as a full period, not a switch.
     */
    public void startWatching(long delaySeconds) {
        if (!started) {
            dispatchAction(Action.APP_DID_FINISH_LAUNCHING);
            active = true;
            watchFuture = Executors.newScheduledThreadPool(1)
                    .scheduleAtFixedRate(
                            new StateWatcher(),
                            delaySeconds,
                            periodSeconds,
                            TimeUnit.SECONDS);
            started = true;
        }
    }

    /**
     * 触发时间观察者们的心跳动作
     * @param foreground app的前后台状态
     */
    public final void dispatchTime(boolean foreground) {
        // Whole seconds since construction, e.g. 125400 ms elapsed gives 125.
        long ticks = (SystemClock.elapsedRealtime() - startTime) / 1000L;
        for (TimeObserver observer : timeObservers) {
            observer.onTick(foreground, accumulatedSeconds, ticks, periodSeconds);
        }
    }

    /**
     * 触发动作观察者们的回调
     * @param action 前后台切换事件（类型）
     */
    public final void dispatchAction(Action action) {
        // Runs on the calling thread: the caller of startWatching for the launch action, the main
        // thread for switches.
        for (ActionObserver observer : actionObservers) {
            observer.onAction(action);
        }
    }

    public enum Action {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE
    }

    public interface TimeObserver {
        /**
         * 时间上的观察者们，每次触发时收到的回调
         * @param foreground 状态是否为前台
         * @param activeSeconds 自计时开始经过的时间，单位s
         */
        void onTick(boolean foreground, long accumulatedSeconds, long activeSeconds, long period);
    }

    public interface ActionObserver {
        /**
         * 动作上的观察者们，仅在状态切换时才会收到的回调
         * @param action 前后台切换事件（类型）
         */
        void onAction(Action action);
    }

    public class StateWatcher implements Runnable {
        private StateWatcher() {}

        @Override
        public void run() {
            // Runs on the scheduler thread; only the boolean is read here, and all state changes
            // wait for the main-thread relay.
            handler.obtainMessage(MSG_WATCH, App.isForeground()).sendToTarget();
        }
    }

    public class StateRelay implements Handler.Callback {
        private StateRelay() {}

        @Override
        public boolean handleMessage(Message msg) {
            boolean foreground = (boolean) msg.obj;
            // Example with period 60, starting active: a foreground sample adds 60 (total 60); a
            // background sample is a switch, adds 30 and sends APP_WILL_RESIGN_ACTIVE (90);
            // another background sample adds nothing (90); foreground again adds 30 with
            // APP_DID_BECOME_ACTIVE (120). An odd period loses the remainder, e.g. 5 / 2 = 2.
            if (foreground != active) {
                // 切换的那一刻算半个周期
                accumulatedSeconds += periodSeconds / 2L;
                dispatchAction(foreground
                        ? Action.APP_DID_BECOME_ACTIVE
                        : Action.APP_WILL_RESIGN_ACTIVE);
                active = foreground;
            } else if (foreground) {
                // 前台累积一个周期心跳
                accumulatedSeconds += periodSeconds;
            }
            dispatchTime(foreground);
            // Returning false lets the Handler also call its own handleMessage, which this plain
            // Handler leaves empty.
            return false;
        }
    }

    /**
     * 按周期执行的计时任务类型
     */
    public static abstract class PeriodTask implements TimeObserver {
        public long lastTick;
        public final long period;

        public PeriodTask(long period) {
            this.period = period;
        }
    }

    /**
     * 按绝对时间触发条件的计时任务类型
     */
    public static abstract class AbsoluteConditionTask implements TimeObserver {
        public final long threshold;

        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * 从观察者队列中注销本实例
         */
        public final void unregister() {
            // Works only on the singleton's current TimeMachine; before startGame creates one,
            // getTimeMachine returns null and this call throws.
            OperateProvider.getInstance().getTimeMachine()
                    .removeTimeObserver(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "AbsoluteConditionTask %d: [threshold: %d]",
                    this.hashCode(), this.threshold);
        }
    }

    /**
     * 按相对时间触发条件的计时任务类型
     */
    public static abstract class RelativeConditionTask implements TimeObserver {
        public final long thresholdSecs;
        public long activeSecs;

        /**
         * activeSecs lets a task start from seconds already counted; the one-argument form starts
         * at 0.
         */
        public RelativeConditionTask(long thresholdSecs, long activeSecs) {
            this.thresholdSecs = thresholdSecs;
            this.activeSecs = activeSecs;
        }

        public RelativeConditionTask(long thresholdSecs) {
            this(thresholdSecs, 0);
        }

        /**
         * 从观察者队列中注销本实例
         */
        public final void unregister() {
            // Same requirement as AbsoluteConditionTask.unregister: the singleton's TimeMachine
            // must exist.
            OperateProvider.getInstance().getTimeMachine()
                    .removeTimeObserver(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    this.hashCode(), this.thresholdSecs, this.activeSecs);
        }
    }
}
