/*
 * Checks for a protocol update by posting the provider's common params to the gameAgreement-index
 * endpoint. On success it shows a ProtocolUpgradeDialog, which later notifies finishListener from
 * its buttons. Otherwise it notifies finishListener directly with a result mapped from the
 * response code. ProtocolUpgradeEntity decides success from the JSON and fills its fields from the
 * info object.
 */
package com.mivaria.operate.protocol;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class ProtocolUpgradeModel {
    /**
     * Built once, when the class is initialised, from ApiProvider.baseUrl.
     */
    public static final String upgradeUrl = ApiProvider.baseUrl + "gameAgreement-index";

    public static void checkUpgrade(AlListener<Void> finishListener) {
        ChainedMap params = OperateProvider.getInstance().getParams();
        Request.post().api(upgradeUrl).body(params).execute(ProtocolUpgradeEntity.class, result -> {
            if (result.success()) {
                new ProtocolUpgradeDialog(result.data(), finishListener).show();
            } else {
                // Response code 1 becomes a successful result with code 0 and no dialog. For
                // example, code 1 gives (0, true, message), and code 3 gives (3, false, message).
                finishListener.onFinished(new AlResult<>(result.code() == 1 ? 0
                        : result.code(), result.code() == 1, result.message()));
            }
        });
    }

    public static class ProtocolUpgradeEntity implements ResponseModel {
        /**
         * These values are compared against the func strings parsed from btn_ok and btn_cancel.
         */
        static final String ACTION_CANCEL = "cancel";
        static final String ACTION_OK = "ok";
        static final String ACTION_QUIT_GAME = "kill_process";
        public String id;
        public String title;
        public String content;
        public String okButtonName;
        public String okButtonFunc;
        public String cancelButtonName;
        public String cancelButtonFunc;
        public String version;

        public String getCancelName() {
            return cancelButtonName;
        }

        public String getCancelFunc() {
            return cancelButtonFunc;
        }

        public String getContent() {
            return content;
        }

        public String getId() {
            return id;
        }

        public String getOkName() {
            return okButtonName;
        }

        public String getOkFunc() {
            return okButtonFunc;
        }

        public String getTitle() {
            return title;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success requires code equal to 0 and a non-empty result field. Parsing then reads
            // info, which this check does not test.
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject data = json.optJSONObject("info");
            // Without info, every field stays null, and a successful response still reaches the
            // dialog with those nulls.
            if (data == null) {
                return;
            }
            title = data.optString("title");
            content = data.optString("content");
            id = data.optString("id");
            version = data.optString("version");
            JSONObject okButton = data.optJSONObject("btn_ok");
            // A missing button object leaves both its name and its func null. A present object
            // with a missing key yields the empty string from optString.
            okButtonName = okButton == null ? null : okButton.optString("name");
            okButtonFunc = okButton == null ? null : okButton.optString("func");
            JSONObject cancelButton = data.optJSONObject("btn_cancel");
            cancelButtonName = cancelButton == null ? null : cancelButton.optString("name");
            cancelButtonFunc = cancelButton == null ? null : cancelButton.optString("func");
        }
    }
}
