/*
 * Stores runtime-log events in one SQLite table, one row per event, with the event's protobuf
 * bytes kept as URL-safe, unwrapped Base64 text in the message column. Every method takes the
 * caller's SQLiteOpenHelper. Apart from deleteLog, every method catches failures and drops them,
 * so callers see an empty list, a count of -1, or no change. Rows are read back oldest first by
 * the autoincrement _id, and deleteLogs keys on that _id, so models returned by queryLogs are what
 * should be passed back for deletion.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

public class LogContact {

    public static final String TABLE_NAME = "log";

    /**
     * AUTOINCREMENT keeps _id values rising and never reused, which is what lets "_id asc" in
     * queryLogs return rows in insertion order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "message TEXT"
            + ")";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Serializes the model's event and inserts it inside a transaction; the row gets a fresh _id
     * and the model's own id is not stored. A null helper is a no-op, and any exception, a null
     * model included, is swallowed, so a failed insert leaves no row and no error.
     */
    public static void insertLog(SQLiteOpenHelper helper, LogModel model) {
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            byte[] bytes = model.getEvent().toByteArray();
            // queryLogs decodes with the same URL_SAFE and NO_WRAP flags; changing them here
            // without changing them there would break parsing of every row.
            values.put("message", new String(Base64.encode(bytes, Base64.URL_SAFE + Base64.NO_WRAP)));
            db.insert(TABLE_NAME, null, values);
            // Without this mark, endTransaction in the finally block rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Throwable ignore) {

        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Returns 0 for a null helper and -1 when the query throws, so -1 means the count failed, not
     * that the table is empty.
     */
    public static long countLogs(SQLiteOpenHelper helper) {
        if (helper == null) {
            return 0;
        }

        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            // COUNT(*) yields exactly one row, so moving to the first row is enough before reading
            // column 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Throwable ignore) {
            return -1;
        } finally {
            Misc.close(cursor);
        }
    }

    /**
     * Reads rows from offset limitStart, oldest first, and pairs each decoded event with its _id.
     * For example, limitStart 0 with limitCount 50 builds the SQL limit "0,50", the first 50 rows.
     * If a row fails to decode, the loop stops there and only the rows read before it are
     * returned.
     */
    public static List<LogModel> queryLogs(SQLiteOpenHelper helper, int limitStart, int limitCount) {
        List<LogModel> logList = new ArrayList<LogModel>();
        if (helper == null) {
            return logList;
        }

        Cursor cursor = null;
        try {
            // a negative count means no limit
            String limit = null;
            if (limitCount >= 0) {
                limit = limitStart + "," + limitCount;
            }
            cursor = helper.getWritableDatabase().query(
                    TABLE_NAME, null, null, null, null, null, "_id asc", limit);
            int len = cursor.getCount();
            if (len > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < len; i++) {
                    // The query selects every column, so both _id and message are present in the
                    // cursor.
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));

                    byte[] bytes = Base64.decode(cursor.getString(cursor.getColumnIndex("message")).getBytes(), Base64.URL_SAFE + Base64.NO_WRAP);
                    PBThee.Event event = PBThee.Event.parseFrom(bytes);

                    LogModel logModel = new LogModel(id, event);
                    logList.add(logModel);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable ignore) {

        } finally {
            Misc.close(cursor);
        }

        return logList;
    }

    /**
     * Unlike the other methods, this one neither checks helper nor catches errors, so failures
     * reach the caller.
     */
    public static void deleteLog(SQLiteOpenHelper helper, String id) {
        helper
                .getWritableDatabase()
                .delete(TABLE_NAME, "_id=?", new String[]{id});
    }

    /**
     * Deletes each model's row by _id inside one transaction. deleteLog asks the same helper for
     * its writable database, which SQLiteOpenHelper hands back as its cached instance, so the
     * deletes join this transaction and commit together. If one throws, they all roll back.
     */
    public static void deleteLogs(SQLiteOpenHelper helper, List<LogModel> logs) {

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = 0; i < logs.size(); i++) {
                deleteLog(helper, String.valueOf(logs.get(i).getId()));
            }
            db.setTransactionSuccessful();
        } catch (Throwable ignore) {
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Removes every row in the table; a null helper is a no-op and errors are swallowed.
     */
    public static void clearLogs(SQLiteOpenHelper helper) {
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Throwable ignore) {

        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable ignore) {
            }
        }
    }
}
