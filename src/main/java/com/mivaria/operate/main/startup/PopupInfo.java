/*
 * After login, posts the provider's params to the popup-info API and turns each usable entry of
 * the reply's "popups" array into an action model. Each model is queued in Startup as a Runnable,
 * so the popups show one at a time. When a popup's turn comes and no valid activity is left, the
 * rest of the queue is dropped. A failed request queues nothing.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;

import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * After login, asks the server for the user's startup popups ({@code popup-info}); each one is an
 * action entry (key, action_type, action_args) queued in Startup and run in turn.
 */
public class PopupInfo {

    public static void showPopup() {
        Request.post()
                .api(ApiProvider.buildApi("popup-info"))
                .body(OperateProvider.getInstance().getParams())
                .execute(PopupList.class, result -> {
                    // A failed reply, or one rejected by isSuccess, is dropped without a message.
                    if (!result.success()) {
                        return;
                    }
                    for (final OperateActionImpl.ProtocolSupportModel popup : result.data().popups) {
                        // The activity is read when the popup's turn comes rather than when it is
                        // queued, because earlier popups may keep it waiting.
                        Startup.enqueue(() -> {
                            Activity activity = OperateProvider.getInstance().getActivity();
                            if (AlChecker.isActivityValid(activity)) {
                                OperateActionImpl.startProtocol(activity, popup);
                            } else {
                                // resume(false) clears every remaining popup and leaves the queue
                                // idle, so one missing activity drops all of the popups still
                                // waiting.
                                Startup.resume(false);
                            }
                        });
                    }
                });
    }

    public static class PopupList implements ResponseModel {
        /**
         * Filled by parse; an empty list makes showPopup queue nothing.
         */
        public final List<OperateActionImpl.ProtocolSupportModel> popups = new ArrayList<>();

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // A reply counts as success only when "code" is 0 and "result" is not empty.
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("popups");
            // A missing array leaves the list empty. Entries that are not objects, or that lack an
            // "action_args" object, are skipped.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && entry.optJSONObject("action_args") != null) {
                    OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                    model.parse(entry);
                    popups.add(model);
                }
            }
        }
    }
}
