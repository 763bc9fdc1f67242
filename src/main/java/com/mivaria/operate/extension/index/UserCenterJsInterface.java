/*
 * Exposes native actions to the user-center web page through a JavaScript bridge bound to an
 * AlWebView. The page calls the annotated methods on a WebView background thread, so most of them
 * post their view, dialog and navigation work through activity.runOnUiThread after parsing JSON
 * arguments on the calling thread. Actions cover closing or navigating the user center, opening
 * HTML pages and images, logout confirmation, red-dot clearing, and a generic invoke dispatcher
 * for coupons, payment and token refresh. Account switching is also covered, with successful role
 * changes saved through doRoleSwitch.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import com.mivaria.operate.extension.platform.PlatformPay;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {
    /**
     * Host activity, used to reach the UI thread and as the context for the dialogs and pages
     * opened by most methods.
     */
    private final Activity activity;
    /**
     * View holding the placeholder whose parent hidePlaceholder hides.
     */
    private final View rootView;
    /**
     * Web view this bridge serves; used for back navigation, its current URL, and as the target of
     * payment result callbacks.
     */
    private final AlWebView alWebView;

    //这是用户中心提供给js的interface
    public UserCenterJsInterface(Activity activity,
                                 AlWebView alWebView,
                                 View rootView) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = rootView;
    }

    /**
     * 隐藏占位图片
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        // Views may only be changed on the UI thread, hence the post; it is the placeholder's
        // parent under rootView that becomes GONE.
        activity.runOnUiThread(() -> UserCenterNewHandler.setPlaceholderParentVisibility(this.rootView, View.GONE));
    }

    @JavascriptInterface
    public void goBack() {
        // Steps back through the web view's history first; the whole user center closes only when
        // no history is left.
        activity.runOnUiThread(() -> {
            AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());
            if (alWebView.canGoBack()) {
                alWebView.goBack();
            } else {
                UserCenterNewHandler.dismissUserCenter(activity);
            }
        });
    }

    @JavascriptInterface
    public void openHtmlPage(String data) throws JSONException {
        // Parsing happens before the UI post, so malformed data throws JSONException to the caller
        // and nothing opens; missing keys become empty strings through optString.
        JSONObject json = new JSONObject(data);
        activity.runOnUiThread(() -> {
            //强制显示悬浮球
            OperateProvider.getInstance().getDllHelper().forceShowHideFloatWindow(activity);
            // In openWithOrientation, "follow_game" copies the game's orientation, "horizontal"
            // means landscape, and any other value, including empty, means portrait.
            HtmlOrientation.openWithOrientation(activity, json.optString("title"),
                    json.optString("url"), json.optString("orientation"));
        });
    }

    @JavascriptInterface
    public void logoutClick() {
        // The positive button dismisses, logs out and reports the quit event in that order; the
        // negative button only dismisses.
        activity.runOnUiThread(() -> new ConfirmDialog(activity, new AbsDialog.Builder()
                .positiveButton(Res.string("thee_ope_uc_action_logout"),
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            ApiAccount.logout();
                            EventReport.reportEvent("minetab_quit");
                        })
                .title(Res.string("thee_ope_uc_logout_warning_msg"))
                .negativeButton(Res.string("thee_action_cancel"), (dialogInterface, i) -> dialogInterface.dismiss()))
                .show());
    }

    @JavascriptInterface
    public void updatePage(String action) {
        // The page's action string is passed unchanged as the key of the red dot to clear on the
        // floating button.
        activity.runOnUiThread(() -> OperateProvider.getInstance().getFabController().clearRedDot(action));
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(() -> UserCenterNewHandler.dismissUserCenter(activity));
    }

    @JavascriptInterface
    public void openFullscreenImg(String data) {
        activity.runOnUiThread(() -> {
            // The dialog gets the web view's current URL together with the raw data string, which
            // is not parsed here.
            FullscreenImgDialog dialog = new FullscreenImgDialog(activity, alWebView.getUrl(), data);
            dialog.show();
        });
    }

    @JavascriptInterface
    public String invoke(String payload) {
        // Nothing is ever put into this object, so every call, successful or failed, returns "{}";
        // results reach the page only through callbacks such as the payment listener.
        JSONObject json = new JSONObject();
        try {
            JSONObject request = new JSONObject(payload);
            JSONObject args = request.optJSONObject("args");
            // A missing name yields an empty string and falls to the default branch; a missing
            // args yields null.
            String method = request.optString("name");
            AlLog.v("[userJs] invoke native method: %s", request);
            request.optJSONObject("callbacks");  // 目前未用到callback
            switch (method) {
                case "openCoupPop":
                    // Coupon calls run directly on the bridge thread and pass args even when null,
                    // whereas pay and refreshToken check it first.
                    CouponFloat.getInstance().showCoupon(activity, args);
                    break;
                case "pay":
                    if (args != null) {
                        // Payment starts on the UI thread, and the listener reports to the page
                        // through the callback and inquiry_callback names taken from args.
                        activity.runOnUiThread(() -> new PlatformPay().startPay(activity, args.toString(),
                                PlatformPay.createJsListener(alWebView, args.optString("callback"), args.optString("inquiry_callback"))));
                    }
                    break;
                case "addCoupon":
                    CouponFloat.getInstance().refreshCoupon(activity, args);
                    break;
                case "refreshToken":
                    if (args != null) {
                        String newToken = args.optString("token");
                        AlLog.v("[userJs] invoke refresh token success ,token is: %s", newToken);
                        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
                        // The new token is stored before the two fetches below, which run
                        // independently of each other.
                        userProvider.setToken(newToken);
                        final LoginModel loginModel = new LoginModel();
                        // The login code fetched for the token is encoded and saved to the game
                        // code file when the storage helper allows it.
                        loginModel.fetchLoginCode(newToken, operateResult -> StorageUtils
                                .saveCodeWhenEnabled(StorageUtils.gameCodeFileName, XBoxUtils
                                        .encode(operateResult.data())));
                        // On success the fetched game user info becomes the current role; on
                        // failure the role is logged out.
                        loginModel.fetchGameUserInfo(newToken, userProvider.getUserInfo().getAccount(), operateResult -> {
                            if (operateResult.success()) {
                                doRoleSwitch(operateResult.data());
                            } else {
                                ApiAccount.roleLogout();
                            }
                        });
                    }
                    break;
                default:
                    AlLog.v("[userJs] method not support");
                    break;
            }
        } catch (JSONException exception) {
            AlLog.e(exception, "this is a userJs invoke method exception: %s", exception.getMessage());
        }
        String info = json.toString();
        AlLog.v("[userJs] end invoke method: %s", info);
        return info;
    }


    @JavascriptInterface
    public void switchAltAccount(String data) throws JSONException {
        EventId.EventAttribute.loginAccountEntrance = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));
        JSONObject json = new JSONObject(data);
        // A progress dialog stays up while the game accounts are fetched with the current login
        // token, and is dismissed after either outcome.
        activity.runOnUiThread(() -> {
            ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
            LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            LoginModel loginModel = new LoginModel();
            loginModel.fetchGameAccounts(loginEntity.getToken(),
                    accountEntityResult -> {

                        if (accountEntityResult.success()) {
                            accountEntityResult.data().containDefaultAccountEntity();
                            // On success the switch uses the account and token sent by the page,
                            // not an entry from the fetched list.
                            UserInfoEntity info = new UserInfoEntity(json.optString("account"), json.optString("token"));
                            doRoleSwitch(info);
                        } else {
                            ActivityExt.toast(accountEntityResult.message());
                        }
                        dialog.dismiss();
                    });
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        EventId.EventAttribute.loginEntrance = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        EventId.EventAttribute.loginAccountEntrance = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
        // Closes any open account selector before fetching and again once the list arrives, so
        // only the new dialog remains.
        BaseAccountsSelectorDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();

        LoginModel loginModel = new LoginModel();
        String token = loginEntity.getToken();

        // This method is not posted to the UI thread; the dialog is built inside the fetch
        // callback.
        loginModel.fetchGameAccounts(token, accountEntityResult -> {
            if (accountEntityResult.success()) {
                BaseAccountsSelectorDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());

                EventId.EventAttribute.accountChangeEntrance = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
                // When an account is picked, doRoleSwitch saves the user info the provider holds
                // at that moment rather than the callback's argument.
                AccountChangeDialog dialog = new AccountChangeDialog(
                        OperateProvider.getInstance().getActivity(), loginEntity.getToken(), userInfo,
                        accountEntityResult.data(), userInfo1 -> doRoleSwitch(OperateProvider.getInstance().getUserProvider().getUserInfo()));
                // The floating button is suppressed while the dialog is open and released again by
                // the dismiss listener.
                OperateProvider.getInstance().getFabController().setSuppressed(true);
                dialog.show();
                dialog.setOnDismissListener(dialog1 -> OperateProvider.getInstance().getFabController().setSuppressed(false));
            } else {
                ActivityExt.toast(accountEntityResult.message());
            }
        });
    }

    /**
     * Every role switch in this class, from refreshToken, switchAltAccount or switchAccount, is
     * saved through this one call.
     */
    private void doRoleSwitch(UserInfoEntity info) {
        ApiAccount.saveUserInfo(info);
    }
}
