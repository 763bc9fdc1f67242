/*
 * Holds the login dialog configuration returned by the server. parse fills the app-login, protocol
 * and device-check parts and builds the ordered list of login entries that LoginDialog turns into
 * tabs. isSuccess decides whether a response counts as valid.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialogEntity implements ResponseModel {
    public String hint;
    public APPLoginEntity appLogin;
    public ProtocolEntity protocol;
    public CheckEntity deviceCheck;
    /**
     * Holds mixed entry types in server order. parse only adds SMS, password and one-key entries
     * and only appends to the list; it never clears it.
     */
    public final ArrayList<Object> loginEntries = new ArrayList<>();

    public void setHint(final String hint) {
        this.hint = hint;
    }

    public CheckEntity getDeviceCheck() {
        return deviceCheck;
    }

    public ProtocolEntity getProtocol() {
        return protocol;
    }

    public String getHint() {
        return hint;
    }

    public ArrayList<Object> getLoginEntries() {
        return loginEntries;
    }

    @Override
    public boolean isSuccess(final int statusCode, final JSONObject json) {
        // Success depends on the JSONLint chain comparing code with 0 and requiring a non-empty
        // result; statusCode is not consulted.
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(final JSONObject root) {

        // A missing object gives null from optJSONObject, and that null is passed straight to the
        // entity constructor.
        JSONObject quickLoginRoot = root.optJSONObject("enter_quick");
        appLogin = new APPLoginEntity(quickLoginRoot);

        JSONObject protocolRoot = root.optJSONObject("accept_protocol");
        protocol = new ProtocolEntity(protocolRoot);

        JSONObject checkRoot = root.optJSONObject("device_check");
        deviceCheck = new CheckEntity(checkRoot);

        JSONArray enterArray = root.optJSONArray("enter");
        if (enterArray != null) {
            for (int i = 0; i < enterArray.length(); i++) {
                // Tab order here becomes tab order in the dialog. Unknown type values fall to
                // default and are dropped: an enter array of types phone, sms and password yields
                // one SMS entry and one password entry.
                JSONObject tab = enterArray.optJSONObject(i);
                String type = tab.optString("type");
                switch (type) {
                    case "phone":
                        SMSLoginEntity smsLoginEntity = new SMSLoginEntity(tab);
                        loginEntries.add(smsLoginEntity);
                        break;
                    case "password":
                        PSWLoginEntity pswLoginEntity = new PSWLoginEntity(tab);
                        loginEntries.add(pswLoginEntity);
                        break;
                    case "onekey":
                        OneKeyLoginEntity oneKeyLoginEntity = new OneKeyLoginEntity(tab);
                        loginEntries.add(oneKeyLoginEntity);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public APPLoginEntity getAppLogin() {
        return appLogin;
    }

}
