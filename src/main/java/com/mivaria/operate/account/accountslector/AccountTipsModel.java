/*
 * Response model for the sub-account tips popup, holding its text and button label; both start
 * empty.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 子账号说明（label-single sdk_popup_maxsub）
 */
public class AccountTipsModel implements ResponseModel {
    private String mContent = "";
    private String mBtnText = "";

    public String getContent() {
        return mContent;
    }

    public String getBtnText() {
        return mBtnText;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject root) {
        // Accepted only when code is 0 and result is not empty.
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject root) {
        // A missing content key yields "" from optString.
        mContent = root.optString("content");
        JSONObject buttons = root.optJSONObject("buttons");
        // Without a buttons object the label keeps its prior value, which is "" for a fresh model.
        if (buttons != null) {
            mBtnText = buttons.optString("name");
        }
    }
}
