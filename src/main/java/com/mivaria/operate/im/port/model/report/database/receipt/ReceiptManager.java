/*
 * Keeps the receipt table of the report database under a size cap. count, query and delete pass
 * straight to ReceiptContact with the shared helper, and insert combines them. insert holds the
 * DBManager class lock, so counting, trimming and inserting run as one step against any other code
 * locking the same class.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import android.database.sqlite.SQLiteOpenHelper;

import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import java.util.List;

/**
 * The "receipt" table of the report database.
 */
public class ReceiptManager {

    private final SQLiteOpenHelper helper;

    public ReceiptManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Stores one receipt; when the table holds maxNum rows already, the oldest ones make room. */
    public void insert(ReceiptModel model, int maxNum) {
        synchronized (DBManager.class) {
            long count = count();
            if (maxNum > 0 && count >= maxNum) {
                // Example: maxNum 100 with count 100 gives a limit of 1, so one row from offset 0
                // is deleted and the new row brings the count back to 100. A maxNum of 0 or below
                // turns the cap off.
                delete(query(0, (int) (count - maxNum + 1)));
            }
            ReceiptContact.insertReceipt(helper, model);
        }
    }

    public long count() {
        return ReceiptContact.countReceipts(helper);
    }

    public List<ReceiptModel> query(int start, int limit) {
        return ReceiptContact.queryReceipts(helper, start, limit);
    }

    public void delete(List<ReceiptModel> receipts) {
        ReceiptContact.deleteReceipts(helper, receipts);
    }
}
