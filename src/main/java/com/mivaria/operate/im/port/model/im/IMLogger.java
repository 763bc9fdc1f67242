package com.mivaria.operate.im.port.model.im;

import android.util.Log;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportConfTask;
import com.mivaria.operate.im.port.model.report.task.ReportUploadTask;
import com.mivaria.operate.support.AlLog;

import java.util.Locale;

/**
 * Logs of the IM client. When the server's report settings ask for it, runtime logs (at or above
 * the configured level) and message receipts are stored for upload.
 */
public class IMLogger {

    /** Levels as the server numbers them (RuntimeLog.Level). */
    public static final int DEBUG = 1;
    /**
     * Only the order of these values matters: an event is stored when its level is at or above
     * Config.getLogLevel.
     */
    public static final int INFO = 2;
    public static final int ERROR = 4;

    public static void debug(String format, Object... args) {
        log(DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        log(INFO, format, args);
    }

    public static void error(String format, Object... args) {
        log(ERROR, format, args);
    }

    public static void error(Throwable tr, String format, Object... args) {
        // The stack trace goes through the two-argument log, so a '%' inside it is never read as a
        // format specifier.
        log(ERROR, format(format, args) + "\n" + Log.getStackTraceString(tr));
    }

    public static void exception(Throwable tr) {
        log(ERROR, Log.getStackTraceString(tr));
    }

    /**
     * A new connector config: its report settings are fetched (ReportConfTask) and its update
     * time is kept, so that a report answer naming a newer time triggers another fetch.
     */
    public static void logConfig(IMConfig config) {
        info("config: %s", config);
        // Without a context the config is still logged, but no time is saved and no fetch is
        // queued.
        if (ImProvider.getContext() == null) {
            return;
        }
        // The time is saved before the fetch is queued, so the task can compare it with the report
        // answer.
        PrefPersist.putLong("lastUpdateTime", config.getLastUpdateTime());
        ReportInstance.getInstance().execute(new ReportConfTask());
    }

    /** Stores the receipt of a received message (offline ones only when those are enabled too). */
    public static void logMessage(PBThee.Message message, boolean offline) {
        Config config = ReportInstance.getInstance().getConfig();
        // Receipts need receiptEnabled. Offline receipts also need offlineEnabled.
        if (!config.isReceiptEnabled() || (offline && !config.isOfflineEnabled()) || ImProvider.getContext() == null) {
            return;
        }
        PBThee.Event.Builder event = PBThee.Event.newBuilder()
                .setKind(PBThee.Event.Kind.RECEIPT)
                .setTime(ImProvider.getTime())
                .setMessageId(message.getId())
                .setMessageType(message.getType().getNumber())
                .setOffline(offline);
        // Excluded fields are left unset on the event, not set to an empty value.
        if (!config.getExcludeFields().contains("from")) {
            event.setFrom(message.getFrom());
        }
        if (!config.getExcludeFields().contains("to")) {
            event.setTo(message.getTo());
        }
        final ReceiptModel model = new ReceiptModel(event.build());
        // The insert runs on the report executor and drops rows beyond localStorageMaxNum. The
        // config is the one read at call time.
        ReportInstance.getInstance().execute(() -> DBManager.getInstance().getReceiptManager().insert(model, config.getLocalStorageMaxNum()));
    }

    /** Queues the upload of the stored logs and receipts. */
    public static void uploadReport() {
        ReportInstance.getInstance().execute(new ReportUploadTask());
    }

    private static void log(int level, String format, Object... args) {
        log(level, format(format, args));
    }

    private static void log(int level, String message) {
        // The console line is written whatever the report settings say. Only storing the event
        // depends on them.
        if (level >= ERROR) {
            AlLog.e("[IMM] %s", message);
        } else {
            AlLog.v("[IMM] %s", message);
        }
        Config config = ReportInstance.getInstance().getConfig();
        // With the default level 2, DEBUG (1) is not stored, while INFO and ERROR are stored if
        // logEnabled is true.
        if (!config.isLogEnabled() || level < config.getLogLevel() || ImProvider.getContext() == null) {
            return;
        }
        final LogModel model = new LogModel(PBThee.Event.newBuilder()
                .setKind(PBThee.Event.Kind.LOG)
                .setTime(ImProvider.getTime())
                .setLevel(level)
                .setTag("IM")
                .setContent(message)
                .build());
        ReportInstance.getInstance().execute(() -> DBManager.getInstance().getLogManager().insert(model, config.getLocalStorageMaxNum()));
    }

    private static String format(String format, Object... args) {
        try {
            // With no args the text is returned as it is, so a literal '%' survives. Locale.US
            // keeps numbers the same on every device.
            return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
        } catch (Exception e) {
            // A malformed format falls back to the raw text instead of throwing from a log call.
            return format;
        }
    }
}
