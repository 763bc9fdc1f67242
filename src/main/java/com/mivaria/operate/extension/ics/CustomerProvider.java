/*
 * Fetches the customer-service configuration from the conf endpoint and opens it as an HTML page.
 * openCustomerService reuses the cached model when the user token matches the one last shown and
 * no message-tab variant is requested. Otherwise fetchConfig posts the request, stores the model
 * and then calls back into showCustomerPage. showCustomerPage chooses between a customer-service
 * fragment and a feedback fragment, with a title and navigation style derived from the model.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class CustomerProvider {

    /**
     * Singleton returned by getInstance; model and lastToken are shared through it.
     */
    public static final CustomerProvider instance = new CustomerProvider();
    public static final String CONF_URL = ApiProvider.BASE_URL + "conf";

    /**
     * Last fetched configuration; null until a fetch succeeds, and showCustomerPage needs it to be
     * set.
     */
    public CustomerModel model;
    /**
     * User token the page was last opened for; compared on each open to decide whether to refetch.
     */
    public String lastToken;

    public void openCustomerService(Activity activity) {
        openCustomerService(activity, false);
    }

    /**
     * Stores the model but leaves lastToken unset, so the first openCustomerService still fetches.
     */
    public void preloadConfig() {
        fetchConfig(result -> {
            // do nothing
        }, false);
    }

    public static CustomerProvider getInstance() {
        return instance;
    }

    public CustomerModel getModel() {
        return model;
    }

    public void openCustomerService(Activity activity, boolean shouldJoinMessageTab) {
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        // A missing user gives an empty token, which does not equal the initial null lastToken.
        final String roleId = user != null ? user.getToken() : "";
        // The message-tab variant refetches on every call, because its request carries
        // select_account_tab.
        if (model != null && roleId.equals(lastToken) && !shouldJoinMessageTab) {
            showCustomerPage(activity);
        } else {
            // On failure the listener is not called, so no page opens and only a toast appears.
            fetchConfig(result -> {
                showCustomerPage(activity);
                lastToken = roleId;
            }, shouldJoinMessageTab);
        }
    }

    public final void showCustomerPage(Activity activity) {
        String title = "";
        // Without customer service enabled, the title stays empty.
        if (model.customerServiceEnabled) {
            title = TextUtils.isEmpty(model.title) ? Res.getString(Res.string("thee_ope_customer_title_54")) : model.title;
        }
        // An empty title selects navigation type 2 in place of the model's value.
        int navigationType = TextUtils.isEmpty(title) ? 2 : model.navigationType;
        HtmlFragment.Creator().clazz(model.customerServiceEnabled ? CustomerServiceFragment54.class : FeedbackFragment.class)
                .title(title)
                .navigation(navigationType)
                .url(model.url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Posts func=customer plus the user token when known; the login token goes in the MTOKEN
     * header, empty when there is no login entity.
     */
    public final void fetchConfig(final AlListener<Void> listener, boolean shouldJoinMessageTab) {
        HashMap<String, String> params = OperateProvider.getInstance().getParams();
        params.put("func", "customer");
        if (shouldJoinMessageTab) {
            params.put("select_account_tab", "1");
        }
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity userEntity = userProvider.getUserInfo();
        if (userEntity != null) {
            params.put("token", userEntity.getToken());
        }
        LoginEntity loginEntity = userProvider.getLoginEntity();
        Request.post().api(CONF_URL)
                .header("MTOKEN", loginEntity != null ? loginEntity.getToken() : "")
                .body(params)
                .execute(CustomerModel.class, result -> {
                    if (result.success()) {
                        model = result.data();
                        listener.onFinished(AlResult.OK);
                    } else {
                        // A no-connection message is replaced by a general network error toast;
                        // other failures show the server's message.
                        if (result.message().equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }
}
