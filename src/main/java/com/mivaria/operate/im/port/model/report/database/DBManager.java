/*
 * Lazily creates one DBManager from ImProvider's context. One SQLiteOpenHelper is shared by the
 * log and receipt managers, so both tables live in the same database file. onCreate makes both
 * tables. Raising DB_VERSION runs onUpgrade, which drops and recreates both tables, so stored
 * report rows are lost.
 */
package com.mivaria.operate.im.port.model.report.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.database.log.LogContact;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptContact;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;

/**
 * The report database (tables "log" and "receipt"); work on both tables locks on this class.
 */
public class DBManager {

    public static final String DB_NAME = "com_mivaria_im_report.db";
    public static final int DB_VERSION = 1;

    private static DBManager instance;

    private final LogManager logManager;
    private final ReceiptManager receiptManager;

    private DBManager(Context context) {
        // SQLiteOpenHelper opens the database only on first use, so onCreate and onUpgrade run
        // then, not in this constructor.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(LogContact.CREATE_TABLE_SQL);
                db.execSQL(ReceiptContact.CREATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL(LogContact.DROP_TABLE_SQL);
                db.execSQL(ReceiptContact.DROP_TABLE_SQL);
                onCreate(db);
            }
        };
        logManager = new LogManager(helper);
        receiptManager = new ReceiptManager(helper);
    }

    /**
     * Synchronized so concurrent first calls build a single instance. The context is read only on
     * that first call, so ImProvider must be set up before it.
     */
    public static synchronized DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager(ImProvider.getContext());
        }
        return instance;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ReceiptManager getReceiptManager() {
        return receiptManager;
    }
}
