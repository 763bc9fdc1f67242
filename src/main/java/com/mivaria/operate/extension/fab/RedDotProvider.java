/*
 * Polls a red-dot notice endpoint and drives the text on the floating assistant's scroller view.
 * Either chat mentions or the notice take priority, according to the server's order values.
 * startPolling binds the view and starts a ticking TimeMachine: its first tick makes a first fetch
 * and later ticks refetch every intervalSeconds ticks, with fetchRedDot storing the server model
 * and updating the view. Push messages pass through messageListener to parseMention, which sets
 * hasMention when the logged-in uid is among the targets. onTabChanged and tryShowRedDot hide the
 * text and post a read report through reportRead, all sharing state in the public fields of the
 * single instance.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedDotProvider {

    /**
     * Singleton shared by all callers; getInstance returns this same object.
     */
    public static final RedDotProvider instance = new RedDotProvider();
    public static final String REDDOT_URL = ApiProvider.BASE_URL + "notice-reddot";
    public static final String READ_URL = ApiProvider.BASE_URL + "notice-read";
    public static final String ACTIVITY_TYPE = "activity";
    /**
     * Last accepted server model; null until a first fetch succeeds, and the readers here check it
     * for null first, except reportRead.
     */
    public RedDotModel redDotModel;
    /**
     * Seconds since the epoch of the last successful fetch, sent as last_time on later fetches;
     * reset to 0 when polling restarts.
     */
    public long lastFetchTime;

    /**
     * Ticks seen since polling began or was last restarted; a value of 0 selects the first-fetch
     * branch.
     */
    public long tickCount;
    /**
     * Refetch period in ticks, replaced by the server's interval_time whenever a model is
     * accepted.
     */
    public int intervalSeconds = 120;
    public TimeMachine.TimeObserver timeObserver;
    public String currentTab;
    public AssistScrollerView scrollerView;
    public boolean hasMention;
    /**
     * Set once a read report is posted; while it is set, tryShowRedDot returns false and
     * onTabChanged posts no further report.
     */
    public boolean readReported;
    /**
     * Records that the notice entry has been opened once, so later mentions open the chat entry
     * even when the notice has priority.
     */
    public boolean activityShown;

    /**
     * Must be called for mentions to arrive; fetchRedDot removes the same listener when the server
     * has the chat switch off.
     */
    public void registerMessageListener() {
        OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);
    }

    public final OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> pushResults) {
            // Stops at the first mention found, or while the chat tab is open, where mentions are
            // not tracked.
            for (PushResult msg : pushResults) {
                if (hasMention || Objects.equals(currentTab, "chat")) {
                    break;
                }
                parseMention(msg.getBodyJson());
            }
        }
    };

    public void onTabChanged(String currentTab) {
        // 切换至聊天，立即隐藏
        this.currentTab = currentTab;
        // Clearing hasMention here also lets the listener resume parsing once the user leaves the
        // chat tab.
        if (Objects.equals(currentTab, "chat")) {
            hasMention = false;
            if (scrollerView != null) {
                scrollerView.updateText(true, "");
            }
            return;
        }
        // Opening the tab named by the model's type counts as reading the notice: it is reported
        // once, then the text is hidden.
        if (redDotModel != null && Objects.equals(currentTab, redDotModel.type)) {
            if (!readReported && !TextUtils.isEmpty(currentTab)) {
                reportRead();
            }
            if (scrollerView != null) {
                scrollerView.updateText(true, "");
            }
        }
    }

    public static RedDotProvider getInstance() {
        return instance;
    }

    /**
     * Calling this again rebinds the view and resets the counters instead of creating a second
     * TimeMachine.
     */
    public void startPolling(final AssistScrollerView scrollerView) {
        this.scrollerView = scrollerView;
        if (timeObserver == null) {
            TimeMachine timeMachine = new TimeMachine(1);
            timeObserver = new TimeMachine.TimeObserver() {
                @Override
                public void onTick(boolean isHalfEvent, long deltaTime1, long deltaTime2, long deltaTime3) {
                    // With intervalSeconds 120, fetches happen at tickCount 0, 120, 240 and so on,
                    // because (120 + 1) % 120 == 1; an interval of 0 or less stops refetching
                    // after the first fetch.
                    if (tickCount == 0) {
                        fetchRedDot(true, RedDotProvider.this.scrollerView);
                    } else if (intervalSeconds > 0 && (tickCount + 1) % intervalSeconds == 1) {// intervalSeconds 有可能为0，取模运算需要注意
                        fetchRedDot(false, RedDotProvider.this.scrollerView);
                    }
                    tickCount++;
                }
            };
            timeMachine.addTimeObserver(timeObserver);
            timeMachine.start();
        } else {
            // Resetting tickCount makes the running observer's next tick take the first-fetch
            // branch again.
            lastFetchTime = 0;
            tickCount = 0;
        }
    }

    /**
     * Posts the model's type to the read endpoint without waiting for a reply and sets
     * readReported at once; it dereferences redDotModel, and its callers here reach it only after
     * redDotModel is set.
     */
    public final void reportRead() {

        HashMap<String, String> defaultParams = OperateProvider.getInstance().getParams();
        defaultParams.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());
        defaultParams.put("type", String.valueOf(redDotModel.type));
        Request.post().api(READ_URL)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(defaultParams)
                .commit();
        readReported = true;
    }

    public final void fetchRedDot(final boolean isFirstRequest, final AssistScrollerView scrollerView) {
        // When not ready, the tick counter still advances, so the next attempt comes at the next
        // interval as a non-first fetch.
        if (!ApiMain.isReady()) {// 未就绪时不拉取
            return;
        }
        if (isFirstRequest) {
            scrollerView.updateText(true, "");// 首次轮询隐藏上一次的文案
        }
        // A mention parsed while the request is in flight sets hasMention again before the
        // callback reads it.
        hasMention = false;
        HashMap<String, String> defaultParams = OperateProvider.getInstance().getParams();
        defaultParams.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());
        // Later fetches send the previous success time in seconds; the first fetch omits it.
        if (!isFirstRequest) {
            defaultParams.put("last_time", lastFetchTime + "");
        }
        Request.post().api(REDDOT_URL)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(defaultParams)
                .execute(RedDotModel.class, result -> {
                    if (result.success()) {
                        // The success time is recorded before the result is examined, so a later
                        // fetch with empty text still moves last_time forward.
                        lastFetchTime = System.currentTimeMillis() / 1000;
                        this.scrollerView = scrollerView;
                        if (isFirstRequest) {
                            redDotModel = result.data();
                            // The server interval takes effect at once; the next refetch falls
                            // where (tickCount + 1) % intervalSeconds == 1.
                            intervalSeconds = redDotModel.intervalTime;

                            //勾选，强制监听消息
                            if (redDotModel.chatSwitchOn) {
                                EventId.EventAttribute.redDotText = redDotModel.text;
                                // A lower order wins: when chatOrder is below order, the chat text
                                // shows if a mention has already arrived.
                                if (redDotModel.chatOrder < redDotModel.order) {//聊天提及优先
                                    if (hasMention) {
                                        //设置聊天按钮文案
                                        scrollerView.updateText(false, redDotModel.chatText);
                                        EventId.EventAttribute.redDotText = redDotModel.chatText;
                                    } else if (redDotModel.order != 100) {
                                        // Reached only when order is not 100, the value parse uses
                                        // when order is missing; if the user is already on the
                                        // matching tab, the notice is reported read instead of
                                        // shown.
                                        if (Objects.equals(currentTab, redDotModel.type)) {
                                            reportRead();
                                        } else {
                                            scrollerView.updateText(false, redDotModel.text);
                                        }
                                    }
                                } else {
                                    if (Objects.equals(currentTab, redDotModel.type)) {
                                        reportRead();
                                    } else {
                                        scrollerView.updateText(false, redDotModel.text);
                                    }
                                }
                            } else {
                                // With the chat switch off, a first fetch sets no text and mention
                                // messages stop arriving.
                                OperateProvider.getInstance().getInstantMessage().removeMessageListener(messageListener);
                            }
                        } else {
                            // 文案有值，执行业务逻辑
                            if (!TextUtils.isEmpty(result.data().text)) {
                                // A later fetch with text replaces the whole model and interval
                                // and shows the new text; readReported is left as it was.
                                redDotModel = result.data();
                                intervalSeconds = redDotModel.intervalTime;
                                scrollerView.updateText(false, redDotModel.text);
                                scrollerView.refresh();
                            } else {
                                // With empty text, the old model is replaced and the text hidden
                                // only when the current model's type is "activity"; otherwise the
                                // earlier model stays.
                                if (redDotModel != null
                                        && !TextUtils.isEmpty(redDotModel.type)
                                        && redDotModel.type.equals("activity")) {
                                    redDotModel = result.data();
                                    intervalSeconds = redDotModel.intervalTime;
                                    scrollerView.updateText(true, redDotModel.text);
                                    scrollerView.refresh();
                                }

                            }
                            // Later fetches return here, so onRedDotFetched runs only after a
                            // successful first fetch or a failed fetch.
                            return;
                        }
                    }
                    EventReport.onRedDotFetched();
                });
    }

    public void setReadReported(boolean readReported) {
        this.readReported = readReported;
    }

    /**
     * Expects a push body JSON with an exts object; only event type 11 with is_mention true and
     * the logged-in uid in target_uids sets hasMention.
     */
    public final void parseMention(String message) {
        try {
            JSONObject object = new JSONObject(message);
            JSONObject exts = object.optJSONObject("exts");
            if (exts != null) {
                int eventType = exts.optInt("event_type");
                if (eventType == 11) {//@我（展示仅限@我的消息）
                    boolean isMentioned = exts.optBoolean("is_mention");
                    if (isMentioned) {
                        String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
                        JSONArray targetUids = exts.optJSONArray("target_uids");
                        if (targetUids != null) {
                            for (int i = 0; i < targetUids.length(); i++) {
                                if (Objects.equals(targetUids.optString(i), uid)) {
                                    hasMention = true;
                                    // The text is shown only once scrollerView and redDotModel
                                    // are set; redDotModel is assigned after a first fetch succeeds.
                                    if (scrollerView != null && redDotModel != null) {
                                        scrollerView.updateText(false, redDotModel.chatText);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed bodies are logged and ignored, leaving hasMention unchanged.
            AlLog.e(e, "this is a ball parse exception: %s", e.getMessage());
        }
    }

    /**
     * Response model for the red-dot endpoint; missing fields fall back to the optString and
     * optInt defaults, and the chat fields stay false, 0 and null when chat_switch is absent.
     */
    public static class RedDotModel implements ResponseModel {

        public String text;
        public int order;//排序字段
        public String enterUrl;
        public int intervalTime;
        public String type;

        public boolean chatSwitchOn;
        public int chatOrder;
        public String chatText;
        public String chatEnterUrl;


        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // A response is accepted only when code is 0 and result is non-empty, as JSONLint
            // checks them.
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            text = json.optString("text");
            enterUrl = json.optString("enter_url");
            order = json.optInt("order", 100);
            intervalTime = json.optInt("interval_time", 120);
            type = json.optString("type");

            // 聊天
            JSONObject chatSwitchSub = json.optJSONObject("chat_switch");
            if (chatSwitchSub != null) {
                // The chat switch is on only for the value 1; any other value or a missing key
                // leaves it off.
                chatSwitchOn = chatSwitchSub.optInt("switch", 0) == 1;
                chatEnterUrl = chatSwitchSub.optString("enter_url");
                chatOrder = chatSwitchSub.optInt("order");
                chatText = chatSwitchSub.optString("text");
            }
        }
    }

    /**
     * Opens the entry page for the current red dot and returns true; returns false when there is
     * no model, a read was already reported, or the chosen URL is empty. scrollerView is assigned
     * in fetchRedDot's callback before redDotModel.
     */
    public boolean tryShowRedDot(Activity activity) {
        if (redDotModel != null && !readReported) {
            String url = redDotModel.enterUrl;
            // Example: chatOrder 1 and order 2 with a mention opens the chat URL; with chatOrder 3
            // instead, the first call opens the notice URL and sets activityShown, and later calls
            // open the chat URL.
            if (redDotModel.chatSwitchOn && hasMention) {
                if (redDotModel.chatOrder < redDotModel.order) {
                    url = redDotModel.chatEnterUrl;
                } else {
                    if (activityShown) {
                        url = redDotModel.chatEnterUrl;
                    } else {
                        activityShown = true;
                    }
                }
            } else {
                if (!activityShown) {
                    activityShown = true;
                }
            }
            // Opening the page counts as reading: the text is hidden, the mention and tab are
            // cleared, a read is reported, then the user center reopens at that URL.
            if (!TextUtils.isEmpty(url)) {
                //隐藏红点
                scrollerView.updateText(true, "");
                hasMention = false;
                currentTab = "";
                reportRead();
                OperateProvider.getInstance().getFabController().reopenUserCenter(url);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


}
