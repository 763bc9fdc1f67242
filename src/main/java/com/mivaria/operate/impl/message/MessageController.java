/*
 * Fetches popup messages from the server, turns each supported entry into a MessageModel and shows
 * them one after another. reset clears state and calls fetchMessages, whose response callback
 * parses the list and then calls startConsume to register one time observer per message. An
 * observer counts on-top seconds until the message's popup time, marks it ready and calls
 * tryConsume. tryConsume starts a message only when its index equals consumeIndex, and the finish
 * callback advances the counter and tries the next one. discard cancels the pending messages and
 * unregisters their observers.
 */
package com.mivaria.operate.impl.message;

import com.mivaria.operate.impl.message.multiapp.MultiAppMessage;
import com.mivaria.operate.impl.message.recall.RecallMessage;
import com.mivaria.operate.impl.message.welfare.WelfareMessage;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.provider.ImplUserModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageController {

    /**
     * Being copy-on-write, the list allows discard to remove entries inside its for-each without a
     * ConcurrentModificationException.
     */
    public final List<MessageModel> messages = new CopyOnWriteArrayList<MessageModel>();
    /**
     * A message that becomes ready before its turn is skipped by tryConsume and is picked up when
     * the previous message's finish callback moves this counter to its index.
     */
    public int consumeIndex; // 当前待消耗的message索引

    /**
     * Holds the observer registered for each message in startConsume, looked up by discard to
     * unregister it.
     */
    public final Map<MessageModel, ImplTimeMachine.TimeObserver> observers =
            new HashMap<MessageModel, ImplTimeMachine.TimeObserver>();
    public final LastAccount lastAccount = new LastAccount();

    /**
     * checkChanged must run before fetchMessages, because the request reads lastAccount.changed;
     * consumeIndex returns to 0 to match the indexes that the new parse assigns from 0.
     */
    public void reset() {
        this.lastAccount.checkChanged(); // 检测account切换
        this.messages.clear();
        this.observers.clear();
        this.consumeIndex = 0;
        this.fetchMessages();
    }

    public void discard() {
        AlLog.v("[MSG] message discard");
        for (MessageModel message : this.messages) {
            message.cancel();
            this.messages.remove(message);
            ImplTimeMachine.TimeObserver observer = this.observers.get(message);
            ImplOpeProvider.getInstance().getTimeMachine().removeTimeObserver(observer);
        }
    }

    public final void fetchMessages() {
        // The device body map is extended with the minor token and, when an account switch was
        // detected, with fixed_type set to dual_open.
        Map params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        params.put("token", ImplOpeProvider.getInstance().getUserModel().minorToken);
        if (LastAccount.isChanged(this.lastAccount)) {
            params.put("fixed_type", "dual_open");
        }
        // Only a successful result reaches startConsume; a missing list still calls it, and it
        // then has nothing to register.
        Request.post().api(ImplApiProvider.apiUrl("ad-layerPopup"))
                .body(params).execute(JSONModel.class, result -> {
            if (result.success()) {
                JSONArray msgArray = result.data().json().optJSONArray("list");
                if (msgArray != null) {
                    for (int index = 0; index < msgArray.length(); ++index) {
                        JSONObject json = msgArray.optJSONObject(index);
                        // The message index is the count of messages parsed so far, so entries
                        // that produce no message leave no gap.
                        this.parseMessage(this.messages.size(), json);
                    }
                }
                // 所有Message Parse完毕后，开始分发Message
                this.startConsume();
            } else {
                AlLog.wtf("[MSG] no message provided now...");
            }
        });
    }

    /**
     * Id 1 maps to MultiAppMessage, 3 to RecallMessage and 4 to WelfareMessage; any other id
     * creates no message and takes no index.
     */
    public final void parseMessage(int index, JSONObject json) {
        MessageModel message = null;
        String messageId = json.optString("id");
        switch (messageId) {
            // 双开助手
            case "1":
                message = new MultiAppMessage(index, json);
                break;
            // 召回奖励
            case "3":
                message = new RecallMessage(index, json);
                break;
            // 玩家福利
            case "4":
                message = new WelfareMessage(index, json);
                break;
        }

        if (message != null) {
            this.messages.add(message);
        }
    }

    public final void startConsume() {
        AlLog.v("[MSG] start consume %s messages: %s",
                this.messages.size(), System.currentTimeMillis());
        for (final MessageModel message : this.messages) {
            ImplTimeMachine.RelativeConditionTask observer =
                    new ImplTimeMachine.RelativeConditionTask(message.getPopupTime()) {
                        @Override
                        public void onTime(boolean onTop, long totalSeconds, long activeSeconds,
                                           long delta) {
                            // Each observer keeps its own activeSecs and adds delta only while
                            // onTop is true. With the default popupTime of 20 and a delta of 5,
                            // the fourth on-top tick reaches 20, marks the message ready, tries it
                            // and unregisters, so it fires once.
                            if (onTop) {
                                this.activeSecs += delta;
                                if (this.activeSecs >= this.thresholdSecs) {
                                    message.setStatus(MessageModel.STATUS_READY);
                                    tryConsume(message); // 尝试消耗条件达成的message
                                    unregister();
                                }
                            }
                        }
                    };
            this.observers.put(message, observer);
            ImplOpeProvider.getInstance().getTimeMachine().addTimeObserver(observer);
        }
    }

    // 尝试消耗当前message的所有权，如果不是当前消息的权限，则放弃回调
    public final void tryConsume(final MessageModel message) {
        // READY means the popup time has passed, and the index check keeps messages in list order;
        // both must hold.
        if (message.status == MessageModel.STATUS_READY && this.consumeIndex == message.index) {
            AlLog.v("[MSG] consumable: %s, %s", message, this.consumeIndex);
            // start is posted to the game activity's UI thread, where the message shows its
            // windows.
            ImplOpeProvider.getInstance().getGameActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    message.start(() -> {
                        // Runs when the message finishes. If the next message is not ready yet,
                        // tryConsume does nothing and that message's own observer calls tryConsume
                        // later.
                        consumeIndex++;
                        if (consumeIndex < messages.size()) {
                            tryConsume(messages.get(consumeIndex)); // 切换到下一条消息，并消耗
                        } else {
                            AlLog.v("[MSG] all message consumed...");
                        }
                    });
                }
            });
        }
    }


    // 标识用户是否切换account
    public static class LastAccount {
        /**
         * Preference keys holding the uid and account seen by the previous checkChanged call.
         */
        public static final String KEY_UID = "LastAccount.key_uid";
        public static final String KEY_ACCOUNT = "LastAccount.key_account";

        public boolean changed = false;

        public static boolean isChanged(LastAccount lastAccount) {
            return lastAccount.changed;
        }

        private LastAccount() {
        }

        public void checkChanged() {
            ImplUserModel user = ImplOpeProvider.getInstance().getUserModel();
            String uid = user.uid;
            String account = user.account;
            String lastUid = SdkPreference.get(KEY_UID, "");
            String lastAccount = SdkPreference.get(KEY_ACCOUNT, "");

            // True only when the uid matches the stored one but the account differs; a different
            // uid gives false.
            this.changed = uid.equals(lastUid) && !account.equals(lastAccount);
            AlLog.v("[MSG] uid: %s, lastUid: %s, account: %s, lastAccount: %s, account " +
                            "changed: %s",
                    uid, lastUid, account, lastAccount, this.changed);
            // Stored after the comparison, so the next call compares against the values from this
            // one.
            SdkPreference.set(KEY_UID, uid);
            SdkPreference.set(KEY_ACCOUNT, account);
        }
    }
}
