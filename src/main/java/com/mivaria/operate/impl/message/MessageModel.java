/*
 * Base for a popup message: it holds its index in the controller's list, the server JSON and a
 * status that moves through NONE, READY, RUNNING and DONE. start records the completion callback
 * and calls the subclass's consume. finish marks DONE and runs that callback, and a throw from
 * consume calls finish at once, so the controller still moves on.
 */
package com.mivaria.operate.impl.message;

import org.json.JSONObject;

public abstract class MessageModel {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_DONE = 3;

    public int index;
    public JSONObject data;
    public int status;

    public Runnable callback;

    public MessageModel(int index, JSONObject json) {
        this.index = index;
        this.data = json;
        this.status = STATUS_NONE;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // 消息是否展示，能够被消费
    public boolean isNeedShow() {
        return this.data.optInt("needShow", 0) == 1;
    }

    public abstract void consume(MessageModel messageModel);

    public abstract void cancel();

    public void finish() {
        this.status = STATUS_DONE;
        if (this.callback != null) {
            this.callback.run();
            // Cleared after running, so a second finish does not advance the controller's counter
            // again.
            this.callback = null;
        }
    }

    @Override
    public String toString() {
        return "MessageModel{" +
                "index=" + index +
                ", status=" + status +
                '}';
    }

    public int getPopupTime() {
        // Seconds of on-top time before the message may show; 20 when the JSON has no popupTime.
        return this.data.optInt("popupTime", 20);
    }

    public void start(Runnable callback) {
        this.status = STATUS_RUNNING;
        this.callback = callback;
        try {
            this.consume(this);
        } catch (Throwable throwable) {
            this.finish();
        }
    }
}
