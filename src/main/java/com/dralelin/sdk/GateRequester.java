/*
 * Sends signed POST requests to the gate server for login or account switch, order placement, role
 * reporting and role-sign fetching, and turns each reply into a callback on the DralelinSdk
 * singleton. Each request follows the same path: build headers with the appid and the current
 * channel id and name, sort the body parameters by key, sign them, add the signature header, then
 * post through HttpManager with a response callback. The public wrappers catch exceptions thrown
 * while a request is built or dispatched. Replies arrive later in the callbacks, so the request
 * methods return null once they have posted. Order placement and role reporting read the login
 * result that a successful login stores, so a login result must already be stored when they are
 * called.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.util.Log;

import com.dralelin.sdk.base.AimiLoginResult;
import com.dralelin.sdk.base.AimiPayParams;
import com.dralelin.sdk.base.AimiPayResult;
import com.dralelin.sdk.base.AimiRoleData;
import com.dralelin.sdk.http.HttpManager;
import com.dralelin.sdk.http.ResponseCallback;
import com.dralelin.sdk.utils.AimiStringUtils;
import com.dralelin.sdk.utils.LogToFileUtil;
import com.dralelin.sdk.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class GateRequester {
    public static final String TAG = "MTZXSDK";
    /**
     * Created lazily by getInstance; public and non-final, so code outside the class can also
     * assign it.
     */
    public static GateRequester instance = null;


    /**
     * Posts paramsOpener to the gate's /Mtapp/login path and reports the outcome asynchronously.
     * type selects which callbacks fire: "login" uses onResult and onLoginResult, "switch_login"
     * uses onSwitchAccountResult, and any other value gets no callback. Callers learn the result
     * only from those callbacks.
     */
    public final String requestLogin(Map<String, String> paramsOpener, final Activity activity, String type) {

        final String url = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl + "/Mtapp/login";
        Map<String, String> headerMaps = new HashMap<>();
        headerMaps.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        headerMaps.put("channel-id",DralelinSdk.getInstance().getCurrChannel());
        headerMaps.put("channel-name",DralelinSdk.getInstance().getCurrChannelName());
        // The signature covers the body parameters in ascending key order (TreeMap natural String
        // order), joined as key=value&. For {uid=7, appid=a1} the string becomes "appid=a1&uid=7&"
        // before trimming. StringBuilder renders a null value as the text "null".
        TreeMap<String, String> treeMap = new TreeMap<>(paramsOpener);
        StringBuilder signature = new StringBuilder();
        for (String key : treeMap.keySet()) {
            signature.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        // Drops the trailing '&'. With an empty parameter map the builder is empty and
        // substring(0, -1) throws StringIndexOutOfBoundsException, which login() catches and
        // reports as a login failure.
        String strSign = signature.toString().substring(0, signature.toString().length() - 1);
        // The app key is appended directly after the last value with no separator, and the whole
        // string is MD5-hashed. The digest is lowercased, so the header is lower-case whatever
        // letter case MD5Util returns.
        String signatureStr = MD5Util.md5(strSign + DralelinSdk.getInstance().getSDKVersionInfo().appkey);
        headerMaps.put("signature", signatureStr.toLowerCase());
        HttpManager.getInstance().postWithHeaders(url, paramsOpener, headerMaps,
                new ResponseCallback() {
                    @Override
                    public void onFail() {
                        Log.e("MTZXSDK", "auth onFail");
                        // Transport failure is routed to the result channel that matches type; the
                        // file log line below is written for every type.
                        if(type.equals("login")){
                            DralelinSdk.getInstance().onResult(5,"登录请求失败  请联系管理员 -2");
                        }else  if(type.equals("switch_login")){
                            DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录请求失败");
                        }

                        LogToFileUtil.writeLog("MTZXSDK","auth 接口请求失败 -2！");
                    }

                    @Override
                    public void onSuccess(String response) {
                        LogToFileUtil.writeLog("MTZXSDK","auth 登录获取成功！");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The code is read as an int and then compared as a string. A missing
                            // or non-numeric code throws JSONException and falls to the catch,
                            // which reports a failure.
                            String code = jsonObject.getInt("code") + "";
                            if ("0".equals(code)) {
                                LogToFileUtil.writeLog("MTZXSDK","auth 登录结果成功！");
                                // A reply with a top-level url completes the login through that
                                // URL: every account field is passed as an empty string and only
                                // url is set. Otherwise all six data fields are required, and any
                                // missing one throws into the catch.
                                if (jsonObject.has("url")) { //URL取值登录
                                    String url = jsonObject.getString("url");
                                    handleLoginSuccess(type,"","","","","","",url);
                                }else{ //SDK账号服务登录
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String gameId = data.getString("appid");
                                    String uid = data.getString("uid");
                                    String username = data.getString("username");
                                    String token = data.getString("token");
                                    String channelid = data.getString("channel_id");
                                    String channelName = data.getString("channel_name");
                                    handleLoginSuccess(type,gameId, uid, username, channelid, channelName, token,"");
                                }
                            } else {
                                // For a plain login, a non-zero code reports the server's msg. A
                                // missing msg throws before onResult is reached, so the catch
                                // reports its generic failure instead and only one failure
                                // callback fires.
                                if(type.equals("login")){
                                    DralelinSdk.getInstance().onResult(5,"登录失败 error=" + jsonObject.getString("msg"));
                                }else  if(type.equals("switch_login")){
                                    DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录失败");
                                }

                            }
                        } catch (Exception e) {
                            if(type.equals("login")){
                                DralelinSdk.getInstance().onResult(5,"登录失败 出错啦 请联系管理员 -1");
                            }else  if(type.equals("switch_login")){
                                DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录出错");
                            }
                            Log.e("MTZXSDK", "登录报错",e);
                            LogToFileUtil.writeLog("MTZXSDK","auth 登录报错！"+e.toString());
                        }
                    }
                });


        // Always null; the outcome is delivered only through the callbacks above.
        return null;
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static GateRequester getInstance() {
        if (instance == null) {
            instance = new GateRequester();
        }
        return instance;
    }

    /**
     * Entry point for both login and account switch. Any exception thrown while building or
     * posting the request, such as the empty-parameter case, is turned into the same failure
     * callback the reply handler uses. Exceptions inside the response callback are handled there,
     * not here.
     */
    public String login(Map<String, String> paramsOpener, final Activity activity, String type) {
        try {
            return requestLogin(paramsOpener, activity, type);
        } catch (Exception e) {
            if(type.equals("login")){
                DralelinSdk.getInstance().onResult(5,"登录失败 出错啦 请联系管理员 -1");
            }else  if(type.equals("switch_login")){
                DralelinSdk.getInstance().onSwitchAccountResult(29, null, "切换账号重新登录出错");
            }
            Log.e("MTZXSDK", "登录报错",e);
            e.printStackTrace();
            LogToFileUtil.writeLog("MTZXSDK","auth 登录报错！"+e.toString());
            return null;
        }
    }

    /**
     * Builds an AimiLoginResult from the server fields, or from url alone, and stores it in
     * DralelinSdk before notifying anyone, so listeners that call getLoginResult already see the
     * new login. A plain login also calls onResult with 4, calls onLoginResult and copies the
     * result into AimiSdkAccount. An account switch only stores the result and reports through
     * onSwitchAccountResult with 27. Any other type does nothing.
     */
    public final void handleLoginSuccess(String type,
            String gameId, String uid, String username, String channelid, String channelName,
            String token, String url) {
        Log.e("MTZXSDK", "SDK服务登录成功！！");
        if(type.equals("login")){//登录成功
            AimiLoginResult loginResult = new AimiLoginResult(gameId, uid, username, channelid, channelName,token, url);
            DralelinSdk.getInstance().setLoginResult(loginResult);
            DralelinSdk.getInstance().onResult(4,"登录成功");
            DralelinSdk.getInstance().onLoginResult(loginResult);

            AimiSdkAccount.getInstance().setLoginResult(loginResult);
        }else if(type.equals("switch_login")){
            AimiLoginResult loginResult = new AimiLoginResult(gameId, uid, username, channelid, channelName,token, url);
            DralelinSdk.getInstance().setLoginResult(loginResult);
            DralelinSdk.getInstance().onSwitchAccountResult(27, loginResult, "切换账号重新登录成功");
        }

    }


    public static String getSeparator() {
        return ":";
    }

    /**
     * Places an order at gateUrl + /Mtapp/placeOrderV1; unlike login, the gate URL comes from the
     * caller. The username and channel come from the stored login result, so with no stored login
     * this throws NullPointerException, which payOrder reports as a failed pay result.
     * OrderPayCallback handles the reply.
     */
    public final String requestPayOrder(AimiRoleData roleData, Activity activity,  final AimiPayParams payParams, String gateUrl, final AimiIPay payInterface) {
        String url = gateUrl + "/Mtapp/placeOrderV1";
        Log.e("MTZXSDK","请求：getOrderAndPay");
        Map<String, String> headerMaps = new HashMap<>();
        headerMaps.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);

        headerMaps.put("channel-id",DralelinSdk.getInstance().getCurrChannel());
        headerMaps.put("channel-name",DralelinSdk.getInstance().getCurrChannelName());

        Map<String, String> paramsOpener = new HashMap<>();
        paramsOpener.put("appid",DralelinSdk.getInstance().getSDKVersionInfo().appid);
        paramsOpener.put("username",DralelinSdk.getInstance().getLoginResult().getUsername());
        paramsOpener.put("channel",DralelinSdk.getInstance().getLoginResult().getChannelid());

        paramsOpener.put("amount",payParams.getAmount());
        paramsOpener.put("roleid",payParams.getRoleid());
        paramsOpener.put("rolename",payParams.getRolename());
        paramsOpener.put("serverid",payParams.getServerid());
        paramsOpener.put("servername",payParams.getServername());
        paramsOpener.put("productid",payParams.getProductid());
        paramsOpener.put("productname",payParams.getProductname());
        paramsOpener.put("remarks",payParams.getRemarks());
        paramsOpener.put("paytoken",payParams.getPaytoken());
        paramsOpener.put("rolelevel",payParams.getLevel());
        paramsOpener.put("role_create_time",payParams.getRoleCreateTime());

        // Uses the same signing scheme as login. This map is always filled with the same fixed
        // keys, so the signing string is never empty.
        TreeMap<String, String> treeMap = new TreeMap<>(paramsOpener);
        StringBuilder signature = new StringBuilder();
        for (String key : treeMap.keySet()) {
            signature.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        String strSign = signature.toString().substring(0, signature.toString().length() - 1);
        String signatureStr = MD5Util.md5(strSign + DralelinSdk.getInstance().getSDKVersionInfo().appkey);
        headerMaps.put("signature", signatureStr.toLowerCase());


        HttpManager.getInstance().postWithHeaders(url, paramsOpener, headerMaps,
                new OrderPayCallback(this, payParams, payInterface));



        // Always null; payment continues asynchronously in OrderPayCallback.
        return null;
    }


    /**
     * Any exception while the order is built or posted is reported through onPayResult with code
     * 11 instead of propagating to the caller.
     */
    public String payOrder(AimiRoleData roleData, Activity activity,  final AimiPayParams payParams, String gateUrl, final AimiIPay payInterface) {
        try {
            return requestPayOrder(roleData, activity, payParams, gateUrl, payInterface);
        } catch (Exception e) {
            DralelinSdk.getInstance().onPayResult(new AimiPayResult(11,"下单获取出错 请联系管理员"));
            Log.e("MTZXSDK", "下单报错",e);
            LogToFileUtil.writeLog("MTZXSDK","下单报错！"+e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports role data to gateUrl + /Mtapp/reportRole. Returns "" when a guard skips the report
     * and null once the request is posted. The server reply is only logged and is never passed to
     * a callback.
     */
    public String reportRole(AimiRoleData roleData, Activity activity, String gateUrl) {
        String reportRoleUrl = gateUrl + "/Mtapp/reportRole";
        // Only role types "1" and "2" are reported; any other type returns early. A null role type
        // throws here, and reportRoleSafely catches it.
        if (!roleData.getRoleType().equals("1")&&!roleData.getRoleType().equals("2")) {
            Log.e("MTZXSDK", "该类型无需上报角色");
            return "";
        }
        // The uid, the current channel id and the channel name all go into the request. Each guard
        // below logs a missing value and skips the report.
        if (DralelinSdk.getInstance().getLoginResult() == null ||
                AimiStringUtils.isEmpty(DralelinSdk.getInstance().getLoginResult().getUid())) {
            Log.e("MTZXSDK", "角色上报失败 ,uid为空");
            LogToFileUtil.writeLog("MTZXSDK","角色上报失败,uid为空");
            return "";
        }

        if(AimiStringUtils.isEmpty(DralelinSdk.getInstance().getCurrChannel())){
            Log.e("MTZXSDK", "角色上报失败,channelID为空");
            LogToFileUtil.writeLog("MTZXSDK","角色上报失败,channelID为空");
            return "";
        }

        if(AimiStringUtils.isEmpty(DralelinSdk.getInstance().getCurrChannelName())){
            Log.e("MTZXSDK", "角色上报失败,channelName为空");
            LogToFileUtil.writeLog("MTZXSDK","角色上报失败,channelName为空");
            return "";
        }




        Map<String, String> headerMaps = new HashMap<>();
        headerMaps.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        headerMaps.put("channel-id",DralelinSdk.getInstance().getCurrChannel());
        headerMaps.put("channel-name",DralelinSdk.getInstance().getCurrChannelName());

        // The channel values in the body come from the stored login result, while the header
        // channel values come from the current channel, so the two are read from different
        // sources.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        params.put("type", roleData.getRoleType());
        params.put("uid", DralelinSdk.getInstance().getLoginResult().getUid());
        params.put("username", DralelinSdk.getInstance().getLoginResult().getUsername());
        params.put("channel", DralelinSdk.getInstance().getLoginResult().getChannelid());
        params.put("channel_name", DralelinSdk.getInstance().getLoginResult().getChannelName());
        params.put("role_create_time", roleData.getRoleCreateTime());
        params.put("role_id", roleData.getRoleId());
        params.put("role_name", roleData.getRoleName());
        params.put("server_id", roleData.getServerId());
        params.put("server_name", roleData.getServerName());
        params.put("level", roleData.getLevel());
        params.put("zs", roleData.getZs());

        params.put("vip", roleData.getVip());
        params.put("power", roleData.getPower());
        params.put("job", roleData.getJob());
        params.put("sex",roleData.getSex());

        params.put("balance", roleData.getBalance());
        params.put("party_name", roleData.getPartyName());

        // Signed like login and order; every key is always present, so the signing string is never
        // empty.
        TreeMap<String, String> treeMap = new TreeMap<>(params);
        StringBuilder signature = new StringBuilder();
        for (String key : treeMap.keySet()) {
            signature.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        String strSign = signature.toString().substring(0, signature.toString().length() - 1);
        String signatureStr = MD5Util.md5(strSign + DralelinSdk.getInstance().getSDKVersionInfo().appkey);
        headerMaps.put("signature", signatureStr.toLowerCase());

        HttpManager.getInstance().postWithHeaders(reportRoleUrl, params, headerMaps, new ResponseCallback() {
            @Override
            public void onFail() {
                Log.e("MTZXSDK", "submitRole onFail");
                    LogToFileUtil.writeLog("MTZXSDK","角色上报请求失败！");
            }

            @Override
            public void onSuccess(String response) {
                Log.e("MTZXSDK", "submitRole:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.getInt("code") + "";
                    // Success and failure are only logged; no caller is notified either way.
                    if ("0".equals(code)) {
                        Log.e("MTZXSDK","角色上报成功");
                            LogToFileUtil.writeLog("MTZXSDK","角色上报成功！");
                    } else {
                        Log.e("MTZXSDK","角色上报失败");
                        LogToFileUtil.writeLog("MTZXSDK","角色上报失败！");
                    }
                } catch (Exception e) {
                    Log.e("MTZXSDK", "角色上报解析报错",e);
                    LogToFileUtil.writeLog("MTZXSDK","角色上报解析报错！"+e.toString());
                    e.printStackTrace();
                }
            }
        });
        return null;
    }


    /**
     * Logs any exception thrown before dispatch, such as a null role type, instead of propagating
     * it, and returns null in that case.
     */
    public String reportRoleSafely(AimiRoleData roleData, Activity activity, String gateUrl){
        try {
            return reportRole(roleData, activity, gateUrl);
        } catch ( Exception e) {
            Log.e("MTZXSDK", "上报角色报错！",e);
            LogToFileUtil.writeLog("MTZXSDK","上报角色报错！"+e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the gate's /Mtapp/getRoleSign for a signature over the caller's paramsOpener. On a zero
     * code, data.sign is written into roleData and onGetRoleSignResult gets 31. A transport
     * failure, a non-zero code or any parse error gives 32. The body and the headers, including
     * the computed signature, are printed through AimiStringUtils.printMap before posting.
     */
    public final String requestRoleSign(Map<String, String> paramsOpener, final Activity activity,  final AimiRoleData roleData){

        final String url = DralelinSdk.getInstance().getSDKVersionInfo().gateUrl + "/Mtapp/getRoleSign";
        Map<String, String> headerMaps = new HashMap<>();
        headerMaps.put("appid", DralelinSdk.getInstance().getSDKVersionInfo().appid);
        headerMaps.put("channel-id",DralelinSdk.getInstance().getCurrChannel());
        headerMaps.put("channel-name",DralelinSdk.getInstance().getCurrChannelName());
        // Same signing scheme as requestLogin. An empty paramsOpener makes substring throw, and
        // getRoleSign catches that.
        TreeMap<String, String> treeMap = new TreeMap<>(paramsOpener);
        StringBuilder signature = new StringBuilder();
        for (String key : treeMap.keySet()) {
            signature.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        String strSign = signature.toString().substring(0, signature.toString().length() - 1);
        String signatureStr = MD5Util.md5(strSign + DralelinSdk.getInstance().getSDKVersionInfo().appkey);
        headerMaps.put("signature", signatureStr.toLowerCase());
        AimiStringUtils.printMap(paramsOpener);
        AimiStringUtils.printMap(headerMaps);
        HttpManager.getInstance().postWithHeaders(url, paramsOpener, headerMaps,
                new ResponseCallback() {
                    @Override
                    public void onFail() {
                        DralelinSdk.getInstance().onGetRoleSignResult(32, roleData);
                        LogToFileUtil.writeLog("MTZXSDK","auth 接口请求失败 -2！");
                    }

                    @Override
                    public void onSuccess(String response) {
                        LogToFileUtil.writeLog("MTZXSDK","requestRoleSign获取成功！");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.getInt("code") + "";
                            if ("0".equals(code)) {
                                LogToFileUtil.writeLog("MTZXSDK","requestRoleSign结果成功！");
                                JSONObject data = jsonObject.getJSONObject("data");
                                String sign = data.getString("sign");
                                roleData.setSign(sign);
                                DralelinSdk.getInstance().onGetRoleSignResult(31, roleData);
                            } else {
                                DralelinSdk.getInstance().onGetRoleSignResult( 32, roleData);
                            }
                        } catch (Exception e) {
                            DralelinSdk.getInstance().onGetRoleSignResult(32, roleData);
                            Log.e("MTZXSDK", "requestRoleSign报错",e);
                            LogToFileUtil.writeLog("MTZXSDK","requestRoleSign报错！"+e.toString());
                        }
                    }
                });


        return null;
    }

    /**
     * Logs and returns null if building or posting the request throws. In that case
     * onGetRoleSignResult is never called.
     */
    public String getRoleSign(Map<String, String> paramsOpener, final Activity activity,  final AimiRoleData roleData){
        try {
            return requestRoleSign(paramsOpener, activity, roleData);
        } catch ( Exception e) {
            Log.e("MTZXSDK", "上报角色报错！",e);
            LogToFileUtil.writeLog("MTZXSDK","上报角色报错！"+e.toString());
            e.printStackTrace();
            return null;
        }
    }

}
