/*
 * Uploads the current player's role details to the role endpoint and turns the reply into a
 * TheeListener result. send merges the account token, account id and role fields into the common
 * SDK params, posts them with the login token in the MTOKEN header, and reports success only when
 * the server answers with code 0.
 */
package com.mivaria.operate.main;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

class SendRoleInfo {

    public SendRoleInfo() {

    }

    public static final String setRoleUrl = ApiProvider.BASE_URL + "oauth-setRole";

    public static void send(TheeRoleInfo theeRoleInfo, TheeListener theeListener) {

        final UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        final LoginEntity loginEntity = userProvider.getLoginEntity();
        final UserInfoEntity mentContractsEntity = userProvider.getUserInfo();
        final ChainedMap chainedMap = OperateProvider.getInstance().getParams();

        // Body token and guid come from the user info, while the MTOKEN header below uses the
        // login entity's token.
        chainedMap.put("token", mentContractsEntity.getToken());
        chainedMap.put("guid", mentContractsEntity.getAccount());
        // Missing text fields are sent as "" and missing numeric-like fields as "-1"; for example,
        // a null or empty role level is sent as roleLevel=-1.
        chainedMap.put("serverId", (TextUtils.isEmpty(theeRoleInfo.getServerId())) ? "" : theeRoleInfo.getServerId());
        chainedMap.put("serverName", (TextUtils.isEmpty(theeRoleInfo.getServerName())) ? "" : theeRoleInfo.getServerName());
        chainedMap.put("roleId", (TextUtils.isEmpty(theeRoleInfo.getRoleId())) ? "" : theeRoleInfo.getRoleId());
        chainedMap.put("roleName", (TextUtils.isEmpty(theeRoleInfo.getRoleName())) ? "" : theeRoleInfo.getRoleName());
        chainedMap.put("roleLevel", (TextUtils.isEmpty(theeRoleInfo.getRoleLevel())) ? "-1" : theeRoleInfo.getRoleLevel());
        chainedMap.put("roleCE", (TextUtils.isEmpty(theeRoleInfo.getRoleCE())) ? "-1" : theeRoleInfo.getRoleCE());
        chainedMap.put("roleStage", (TextUtils.isEmpty(theeRoleInfo.getRoleStage())) ? "-1" : theeRoleInfo.getRoleStage());
        chainedMap.put("roleRechargeAmount", (TextUtils.isEmpty(theeRoleInfo.getRoleRechargeAmount())) ? "-1" : theeRoleInfo.getRoleRechargeAmount());
        chainedMap.put("roleGuild", (TextUtils.isEmpty(theeRoleInfo.getRoleGuild())) ? "-1" : theeRoleInfo.getRoleGuild());

        Request.post()
                .header("MTOKEN", loginEntity.getToken())
                .api(setRoleUrl)
                .body(chainedMap)
                .execute((resultModel) -> {
                    // Code 3 with the generic network message covers both a failed request and a
                    // body that is not JSON; otherwise the server's code and message pass through,
                    // and only code 0 counts as success.
                    if (resultModel.success()) {
                        JSONObject responseJson = resultModel.data().json();
                        if (responseJson == null) {
                            theeListener.onResult(false, 3, Res.getString(Res.string("thee_network_error_normal")));
                        } else {
                            int code = responseJson.optInt("code");
                            theeListener.onResult(code == 0, code, responseJson.optString("message"));
                        }
                    } else {
                        theeListener.onResult(false /* just let fail.*/, 3, Res.getString(Res.string("thee_network_error_normal")));
                    }
                });
    }
}
