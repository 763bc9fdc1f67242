/*
 * A queued message that prepares the welfare dialog when it is created and shows it when it is
 * consumed. The constructor parses the model, builds the dialog for the game activity and starts
 * the image download. consume waits 800 ms on the main thread, then shows the dialog and ties
 * finish to its dismissal. cancel closes the dialog if it is showing.
 */
package com.mivaria.operate.impl.message.welfare;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareMessage extends MessageModel {

    public WelfareDialog dialog;

    public WelfareMessage(int messageId, JSONObject messageData) {
        super(messageId, messageData);
        // With null data, or when parsing throws, dialog stays null.
        if (messageData != null) {
            try {
                WelfareModel model = WelfareModel.parse(messageData);
                dialog = new WelfareDialog(DLLImplApk.singleton().getProvider().gameActivity(), model);
                Welfare.loadImage(dialog, model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void consume(MessageModel currentConsumingMsgModel) {
        AlLog.v("[MSG] consuming three: %s", System.currentTimeMillis());
        // With no logged-in uid the message finishes at once without showing anything.
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            finish();
            return;
        }
        // Posting to the main looper puts show on the UI thread; the 800 ms delay also gives the
        // download started in the constructor that much more time.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            dialog.show();
            // The message completes only when the dialog is dismissed, whether by the close button
            // or by a touch on the image.
            dialog.setOnDismissListener(dialogInterface -> finish());
        }, 800L);
    }

    @Override
    public void cancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
