/*
 * Queue message that builds the privilege dialog as soon as it is constructed and records the
 * uptime at that moment. When the queue consumes it, the dialog is shown with the time spent
 * waiting, so its countdown subtracts the delay. Finishing the message is tied either to the
 * dialog's dismissal or to the absence of a user id.
 */
package com.mivaria.operate.impl.message.recall;

import android.os.SystemClock;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RecallMessage extends MessageModel {

    public long startTime;
    public RecallPrivilegeDialog privilegeDialog;

    public RecallMessage(int count, JSONObject data) {
        super(count, data);
        if (data != null) {
            try {
                RecallDataModel model = RecallDataModel.fromJson(data);
                this.privilegeDialog = new RecallPrivilegeDialog(DLLImplApk.singleton().getProvider().gameActivity(), model);
                // startTime and privilegeDialog are set only when data is non-null and parsing
                // succeeds; otherwise privilegeDialog stays null.
                startTime = SystemClock.uptimeMillis();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void consume(MessageModel lastPopupModel) {
        // popupDelay is the milliseconds spent between construction and consumption. After the +1
        // it is cut down to whole seconds, so 2500 ms of waiting becomes 2501 and then an offset
        // of 2 seconds.
        final long popupDelay = SystemClock.uptimeMillis() - startTime;
        AlLog.v("[MSG] consuming three: %s", System.currentTimeMillis());

        // Without a user id, the message finishes at once and the dialog is never shown.
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            finish();
            return;
        }

        this.privilegeDialog.showWithDelay(popupDelay + 1);
        // The message finishes only when the dialog is dismissed, whether by a click, the close
        // bar or the 5-second timer.
        this.privilegeDialog.setOnDismissListener(dialog -> finish());
    }

    @Override
    public void cancel() {
        // Cancelling only dismisses a dialog that is showing; a message that was never shown has
        // nothing to close here.
        if (this.privilegeDialog != null && this.privilegeDialog.isShowing()) {
            this.privilegeDialog.dismiss();
        }
    }

}
