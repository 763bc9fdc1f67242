package com.mivaria.operate.im.port.model.report.database.log;

import android.database.sqlite.SQLiteOpenHelper;

import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import java.util.List;

/**
 * The "log" table of the report database.
 */
public class LogManager {

    private final SQLiteOpenHelper helper;

    public LogManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Stores one log; when the table holds maxNum rows already, the oldest ones make room. */
    public void insert(LogModel model, int maxNum) {
        // The count, the trim and the insert run under the DBManager.class lock, so two writers
        // sharing that lock cannot both see room and push the table past maxNum.
        synchronized (DBManager.class) {
            long count = count();
            if (maxNum > 0 && count >= maxNum) {
                // A maxNum of 0 or less means no cap. Example: maxNum 100 with 105 rows drops the
                // first 6 rows, leaving 99 before the insert.
                delete(query(0, (int) (count - maxNum + 1)));
            }
            LogContact.insertLog(helper, model);
        }
    }

    public long count() {
        return LogContact.countLogs(helper);
    }

    public List<LogModel> query(int start, int limit) {
        return LogContact.queryLogs(helper, start, limit);
    }

    public void delete(List<LogModel> logs) {
        LogContact.deleteLogs(helper, logs);
    }
}
