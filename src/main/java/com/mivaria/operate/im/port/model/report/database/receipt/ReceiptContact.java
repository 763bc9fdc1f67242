/*
 * Stores message-receipt events in one SQLite table, using the same layout as the log store: an
 * autoincrement _id and the event's protobuf bytes as URL-safe, unwrapped Base64 text.
 * insertReceipt adds a row, countReceipts and queryReceipts read them back oldest first, and
 * deleteReceipts removes the rows a query returned by their _id. Apart from deleteReceipt, every
 * method swallows its exceptions, so failures show up only as an empty list, a count of -1, or an
 * unchanged table.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

public class ReceiptContact {

    public static final String TABLE_NAME = "receipt";

    /**
     * AUTOINCREMENT means _id values only grow and are not reused, so ordering by _id gives
     * insertion order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "message TEXT"
            + ")";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Encodes the model's event and inserts it in its own transaction. The stored row gets a new
     * _id, separate from the model's id. A null helper returns at once, and any exception, such as
     * a null model or event, is dropped.
     */
    public static void insertReceipt(SQLiteOpenHelper helper, ReceiptModel model) {
        if (helper == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            byte[] bytes = model.getEvent().toByteArray();
            // queryReceipts must decode with these same Base64 flags, or parseFrom will fail on
            // every stored row.
            values.put("message", new String(Base64.encode(bytes, Base64.URL_SAFE + Base64.NO_WRAP)));
            long rid = db.insert(TABLE_NAME, null, values);
            // The second value is the new row id; SQLiteDatabase.insert returns -1 when the insert
            // fails.
            AlLog.v("insert log item in db: %s, %s", model.getId(), rid);

            // The insert is committed only if this line is reached; otherwise endTransaction rolls
            // it back.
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
     * Gives 0 for a null helper and -1 if the query throws, so a negative result signals a failed
     * count, not an empty table.
     */
    public static long countReceipts(SQLiteOpenHelper helper) {
        if (helper == null) {
            return 0;
        }

        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Throwable ignore) {
            return -1;
        } finally {
            Misc.close(cursor);
        }
    }

    /**
     * Returns up to limitCount receipts starting at offset limitStart, oldest first. For example,
     * start 0 with count 25 becomes the SQL limit "0,25". A row that cannot be decoded ends the
     * loop, and the receipts read before it are still returned.
     */
    public static List<ReceiptModel> queryReceipts(SQLiteOpenHelper helper, int limitStart, int limitCount) {
        List<ReceiptModel> receiptList = new ArrayList<ReceiptModel>();
        if (helper == null) {
            return receiptList;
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
            // An empty table gives a count of 0, so the loop is skipped and an empty list is
            // returned.
            int len = cursor.getCount();
            if (len > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < len; i++) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));

                    byte[] bytes = Base64.decode(cursor.getString(cursor.getColumnIndex("message")).getBytes(), Base64.URL_SAFE + Base64.NO_WRAP);
                    PBThee.Event event = PBThee.Event.parseFrom(bytes);

                    ReceiptModel receiptModel = new ReceiptModel(id, event);
                    receiptList.add(receiptModel);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable ignore) {

        } finally {
            Misc.close(cursor);
        }

        return receiptList;
    }

    /**
     * Takes _id as text for the selection argument; there is no null check and no catch here, so
     * errors propagate to the caller.
     */
    public static void deleteReceipt(SQLiteOpenHelper helper, String id) {
        helper
                .getWritableDatabase()
                .delete(TABLE_NAME, "_id=?", new String[]{id});
    }

    /**
     * Runs deleteReceipt for each model inside one transaction on the helper's cached writable
     * database, so all the deletes commit together or roll back together. A null helper or list
     * throws inside the try block and is swallowed.
     */
    public static void deleteReceipts(SQLiteOpenHelper helper, List<ReceiptModel> receipts) {

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            for (int i = 0; i < receipts.size(); i++) {
                deleteReceipt(helper, String.valueOf(receipts.get(i).getId()));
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
     * Deletes all receipts; a null helper returns early and exceptions are ignored.
     */
    public static void clearReceipts(SQLiteOpenHelper helper) {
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
