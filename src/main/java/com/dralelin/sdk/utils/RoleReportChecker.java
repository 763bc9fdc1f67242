/*
 * Process-wide singleton that compares a stored report date with today's date on a background
 * timer and hands the result, with both dates as yyyy-MM-dd text, to a registered callback.
 * setReportDate and setCallback may be called at any time; start2 launches the timer once, and
 * stop cancels it, after which start2 can launch a fresh one. Shared state is guarded by the
 * instance lock, while the callback runs outside that lock on the timer thread.
 */
package com.dralelin.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks once a minute whether the calendar day has moved on since the last role report date and
 * tells the callback (isSame false on a new day).
 */
public class RoleReportChecker {
    /**
     * One minute in milliseconds, used for both the first delay and the period, so the first check
     * comes a minute after start2.
     */
    private static final long PERIOD_MS = 60 * 1000L;

    private static RoleReportChecker instance;

    private Calendar reportDate = Calendar.getInstance();
    private RoleCheckCallback callback;
    private Timer timer;

    public static synchronized RoleReportChecker getInstance() {
        if (instance == null) {
            instance = new RoleReportChecker();
        }
        return instance;
    }

    /**
     * Null means now.
     */
    public synchronized void setReportDate(Calendar date) {
        reportDate = date == null ? Calendar.getInstance() : date;
    }

    public synchronized boolean isRunning() {
        return timer != null;
    }

    public synchronized void start2() {
        if (timer != null) {
            return;
        }
        // A daemon timer thread, so a pending check does not keep the process alive.
        timer = new Timer("RoleReportChecker", true);
        // Fixed-rate scheduling catches up on missed runs if the thread was delayed, so several
        // checks may fire close together.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared to let start2 build
            // a new one.
            timer.cancel();
            timer = null;
        }
    }

    public synchronized void setCallback(RoleCheckCallback callback) {
        this.callback = callback;
    }

    void check() {
        String firstDate;
        RoleCheckCallback current;
        // Only the date text and the callback reference are read under the lock; the callback is
        // called after the lock is released, so a slow callback cannot block the setters.
        synchronized (this) {
            firstDate = format(reportDate);
            current = callback;
        }
        String currentDate = format(Calendar.getInstance());
        if (current != null) {
            // A report date set late on one day and a check after midnight format to different
            // strings, so isSame is false.
            current.onCheckResult(firstDate.equals(currentDate), firstDate, currentDate);
        }
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public interface RoleCheckCallback {
        void onCheckResult(boolean isSame, String firstDate, String currentDate);
    }
}
