/*
 * Tracks how long the game stays in the foreground and tells observers about it. startWithDelay
 * schedules StateWatcher on a background scheduler every periodSecs. Each run posts
 * App.isForeground() to a main-looper Handler, where StateRelay updates inForeground and
 * elapsedOffset, fires action observers on transitions and then passes the times to every time
 * observer.
 */
package com.mivaria.operate.impl.provider;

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
 * OPE 在游戏内提供一个时间助手
 */
public class ImplTimeMachine {

    public static final int MSG_STATE = 0xff;

    /**
     * Copy-on-write lists let observers, such as tasks calling unregister, be removed during
     * dispatch, since iteration runs over a snapshot.
     */
    public final CopyOnWriteArrayList<TimeObserver> timeObservers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ActionObserver> actionObservers = new CopyOnWriteArrayList<>();
    public final long periodSecs;
    public final long startRealtime;
    public final Handler handler;

    public boolean started = false;
    public boolean inForeground = false;
    public long elapsedOffset = 0L; // accumulated active seconds

    public ScheduledFuture<?> watchFuture;

    public enum Action {
        APP_DID_FINISH_LAUNCHING,

        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE,
    }

    public ImplTimeMachine(long periodSecs) {
        // elapsedRealtime counts time since boot including deep sleep, so the elapsed seconds
        // given to observers include background and sleep time.
        this.startRealtime = SystemClock.elapsedRealtime();
        this.periodSecs = periodSecs;
        this.handler = new Handler(Looper.getMainLooper(), new StateRelay());
    }

    public void start() {
        startWithDelay(0);
    }

    public void startWithDelay(long delay) {
        // Only the first call schedules polling; APP_DID_FINISH_LAUNCHING fires on the caller's
        // thread, not on the main looper.
        if (!started) {
            notifyActionObservers(Action.APP_DID_FINISH_LAUNCHING);

            // The state starts as foreground, so a first poll that finds the app in the background
            // is treated as a transition.
            inForeground = true;
            watchFuture = Executors
                    .newScheduledThreadPool(1)
                    .scheduleAtFixedRate(new StateWatcher(), delay, periodSecs, TimeUnit.SECONDS);
            started = true;
        }
    }

    public void stop() {
        if (watchFuture != null) {
            watchFuture.cancel(true);
        }
    }

    public void addActionObserver(ActionObserver observer) {
        actionObservers.add(observer);
    }

    public void addTimeObserver(TimeObserver observer) {
        timeObservers.add(observer);
    }

    public void removeTimeObserver(TimeObserver observer) {
        timeObservers.remove(observer);
    }

    public final void notifyActionObservers(Action action) {
        for (ActionObserver observer : actionObservers) {
            observer.onAction(action);
        }
    }

    public final void dispatchTimeToObservers(boolean inForeground) {
        long nowRealtime = SystemClock.elapsedRealtime();
        // Whole seconds since construction, truncated, e.g. 2500 ms gives 2.
        long elapsedTime = (nowRealtime - this.startRealtime) / 1000;

        for (TimeObserver observer : timeObservers) {
            observer.onTime(inForeground, elapsedOffset, elapsedTime, periodSecs);
        }
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public class StateWatcher implements Runnable {

        private StateWatcher() {}

        @Override
        public void run() {
            // The poll runs on the scheduler thread; sending the boolean through the handler moves
            // every state change onto the main thread.
            handler.obtainMessage(MSG_STATE, App.isForeground()).sendToTarget();
        }
    }

    /**
     * Handles the foreground state polled by {@link StateWatcher} on the main thread.
     */
    public class StateRelay implements Handler.Callback {

        private StateRelay() {}

        @Override
        public boolean handleMessage(Message m) {
            boolean current = (boolean) m.obj;

            // On a transition half a period is credited with integer division, e.g. periodSecs 1
            // adds 0 and periodSecs 3 adds 1; an unchanged foreground adds a full period and an
            // unchanged background adds nothing.
            if (current != inForeground) {
                elapsedOffset += periodSecs / 2;
                notifyActionObservers(current ? Action.APP_DID_BECOME_ACTIVE : Action.APP_WILL_RESIGN_ACTIVE);
                // The flag is updated after observers are notified, so during onAction
                // isInForeground still returns the previous state.
                inForeground = current;

            } else if (current != false) {
                // += periodSecs if I am in foreground
                elapsedOffset += periodSecs;
            }

            dispatchTimeToObservers(current);
            // Returning false lets the Handler run its own handleMessage, which the plain Handler
            // here leaves empty.
            return false;
        }
    }

    public interface ActionObserver {
        void onAction(Action action);
    }

    public interface TimeObserver {
        void onTime(boolean inForeground, long offsetSecs, long elapsedSecs, long periodSecs);
    }

    public static abstract class AbsoluteConditionTask implements TimeObserver {

        public final long thresholdSecs;

        public AbsoluteConditionTask(long thresholdSecs) {
            this.thresholdSecs = thresholdSecs;
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), thresholdSecs);
        }

        public final void unregister() {
            // Removes this task from the shared instance's time machine, so it only takes effect
            // for tasks registered there.
            ImplOpeProvider.getInstance().getTimeMachine().removeTimeObserver(this);
        }
    }

    public static abstract class RelativeConditionTask implements TimeObserver {

        public final long thresholdSecs;
        public long activeSecs;

        public RelativeConditionTask(long thresholdSecs) {
            // activeSecs starts at 0 unless given.
            this(thresholdSecs, 0);
        }

        public RelativeConditionTask(long thresholdSecs, long activeSecs) {
            this.thresholdSecs = thresholdSecs;
            this.activeSecs = activeSecs;
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), thresholdSecs, activeSecs);
        }

        public final void unregister() {
            ImplOpeProvider.getInstance().getTimeMachine().removeTimeObserver(this);
        }
    }

    public static abstract class PeriodTask implements TimeObserver {
        public final long periodSecs;
        public long lastTriggerSecs;

        public PeriodTask(long periodSecs) {
            this.periodSecs = periodSecs;
        }
    }
}
