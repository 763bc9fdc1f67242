/*
 * One shared instance whose single daemon thread runs both the tasks queued through execute and
 * the periodic ReportUploadTask. setConfig swaps the settings and the timer together.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.report.task.ReportUploadTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds the report settings and runs all report work, one job at a time, on its own thread; the
 * stored events are uploaded every {@code interval} seconds.
 */
public class ReportInstance {

    private static final ReportInstance INSTANCE = new ReportInstance();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-report");
        t.setDaemon(true);
        return t;
    });
    /**
     * Starts from a default Config. It is volatile so getConfig can read it without the lock.
     */
    private volatile Config config = new Config();
    private ScheduledFuture<?> uploadTimer;

    public static ReportInstance getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public synchronized void setConfig(Config config) {
        this.config = config;
        if (uploadTimer != null) {
            // Cancelled with false so an upload already running finishes. Each new config replaces
            // the timer rather than adding a second one.
            uploadTimer.cancel(false);
            uploadTimer = null;
        }
        // Uploads run only with a positive interval and at least one of log or receipt enabled.
        // With interval 60, the first runs 60 s after this call and each later one 60 s after the
        // previous ends.
        if (config.getInterval() > 0 && (config.isLogEnabled() || config.isReceiptEnabled())) {
            uploadTimer = executor.scheduleWithFixedDelay(new ReportUploadTask(),
                    config.getInterval(), config.getInterval(), TimeUnit.SECONDS);
        }
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
