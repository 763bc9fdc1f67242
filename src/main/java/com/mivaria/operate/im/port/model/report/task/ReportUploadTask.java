/*
 * Moves stored receipts and runtime logs to the server in batches. run only checks that ImProvider
 * has a context, then hands uploadRunnable to ReportInstance's executor. uploadRunnable reads the
 * config and, under the DBManager class lock, takes up to the configured limit of rows from the
 * receipt and log stores. It sends them as one ReportEventTask run through a ReportSyncTask, and
 * deletes those rows only if the event task marks the batch as sent. Errors are swallowed, and
 * unsent rows stay stored for a later run.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

public class ReportUploadTask implements Runnable {


        /**
         * A single instance is created per task and reused each time run schedules it.
         */
        public final Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a usable network, the stored rows wait for a later run.
                    if (!AlChecker.isNetworkValid()) {
                        return;
                    }

                    Config config = ReportInstance.getInstance().getConfig();
                    // With both kinds of reporting off, nothing is read or sent.
                    if (!config.isLogEnabled() && !config.isReceiptEnabled()) {
                        return;
                    }

                    int limit = config.getLimit();

                    ReceiptManager receiptManager = DBManager.getInstance().getReceiptManager();
                    LogManager logManager = DBManager.getInstance().getLogManager();

                    List<ReceiptModel> receiptList = new ArrayList<ReceiptModel>();
                    List<LogModel> logList = new ArrayList<LogModel>();
                    // Counting and reading happen under the DBManager lock; uploads run one at a time on
                    // the report thread, so another upload cannot take the same rows before they are deleted.
                    synchronized (DBManager.class) {
                        AlLog.d("current= %d", receiptManager.count() + logManager.count());
                        // When only one kind is enabled, that kind gets the whole limit.
                        if (config.isReceiptEnabled() && !config.isLogEnabled()) {
                            receiptList = receiptManager.query(0, limit);
                        } else if (!config.isReceiptEnabled() && config.isLogEnabled()) {
                            logList = logManager.query(0, limit);
                        } else {
                            // split the limit between receipts and logs
                            receiptList = receiptManager.query(0, limit / 2);
                            // Logs get whatever the receipts left. For example, with limit 50
                            // receipts are asked for 25; if only 10 are stored, logs may take 40.
                            // An odd limit of 51 gives 25 receipts and up to 26 logs.
                            logList = logManager.query(0, limit - receiptList.size());
                        }
                        // The batch stays stored until the server takes it; "remaining" is what is left beside it.
                        AlLog.d("remaining= %d, limit: %d, upload= %d", receiptManager.count() + logManager.count() - logList.size() - receiptList.size(), limit, logList.size() + receiptList.size());
                    }

                    if (logList.size() != 0 || receiptList.size() != 0) {
                        ReportSyncTask task = new ReportSyncTask();

                        // Logs are placed ahead of receipts in the event list.
                        List<PBThee.Event> events = new ArrayList<PBThee.Event>();
                        for (LogModel log : logList) {
                            events.add(log.getEvent());
                        }
                        for (ReceiptModel receipt : receiptList) {
                            events.add(receipt.getEvent());
                        }
                        ReportEventTask eventTask = new ReportEventTask(events);
                        task.addTask(eventTask);
                        // The sent check below reads the flag as soon as this call returns.
                        task.run();
                        // Rows are deleted only once the server took them; a failed upload keeps them.
                        if (eventTask.sent) {
                            // Deletion takes the same lock as the reads, so it does not interleave
                            // with another count or query that uses that lock.
                            synchronized (DBManager.class) {
                                logManager.delete(logList);
                                receiptManager.delete(receiptList);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        };

        @Override
        public void run() {
            if (ImProvider.getContext() == null) {
                return;
            }

            // This call only schedules the upload; the work runs on ReportInstance's executor.
            ReportInstance.getInstance().execute(uploadRunnable);
        }
    }
