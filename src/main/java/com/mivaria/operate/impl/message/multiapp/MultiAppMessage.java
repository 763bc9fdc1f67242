/*
 * Multi-app helper message. When the JSON's needShow is 1 it shows the guide window and finishes
 * once the window reports a result; otherwise it finishes at once. cancel closes whatever windows
 * the manager has open.
 */
package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * 多开助手消息
 */
public class MultiAppMessage extends MessageModel {

    public final MultiAppWindowManager windowManager = new MultiAppWindowManager();

    public MultiAppMessage(int index, JSONObject json) {
        super(index, json);
    }

    @Override
    public void consume(MessageModel messageModel) {
        AlLog.v("[MSG] consuming one: %s", System.currentTimeMillis());
        if (this.isNeedShow()) {
            this.windowManager.showGuide(result -> finish());
        } else {
            finish();
        }
    }

    @Override
    public void cancel() {
        this.windowManager.dismissAll();
    }
}
