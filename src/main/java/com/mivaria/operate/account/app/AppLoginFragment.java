/*
 * Hosts the vending-app OAuth round trip inside a mediator fragment and forwards its result to
 * AppLoginHandler. onCreate first checks the SDK state; if it is broken, it reinitializes the SDK,
 * reports failure code 5 to Login and finishes. Otherwise it shows a progress dialog and starts
 * OAuth, and onActivityResult passes that same dialog back to the handler.
 */
package com.mivaria.operate.account.app;

import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

public class AppLoginFragment extends MediatorFragment {

    public static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";

    public ProgressDialog progressDialog;
    /**
     * A single handler both starts the request and reads its result.
     */
    public final AppLoginHandler loginHandler = new AppLoginHandler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler ignores any request code other than 520.
        loginHandler.handleOauthResult(getActivity(), progressDialog, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchScreenCompat.applyCutoutToActivityWindow(getActivity());

        TheeOptions options = TheeOperate.getOptions();
        // Missing options or an unready provider context count as a broken state.
        if (options == null || !OperateProvider.getInstance().isContextReady()) {
            if (getActivity() != null) {
                initSdk(getActivity(), options);
                Login.getInstance().onLoginResult(new AlResult<Void>(5, false,
                        Res.string("thee_error_broken_state")));
                finish();
            } else {
                AlLog.v("AppLoginFragment onCreate getContext is null");
            }
            return;
        }

        // The handler dismisses this dialog on cancel or error; on success it passes the dialog to
        // the presenter's login call.
        progressDialog = ProgressDialog.show(getMediator().getHostActivity(), Res.string("thee_ope_loading"));

        Bundle arguments = new Bundle();

        // The bundle was just created and is empty, so the default OAuth action is always used.
        final String action = arguments.getString(ACTION_OAUTH_KEY, "com.ssbq.vending.action.OAUTH");
        loginHandler.startVendingAppOauth(this, action);
    }

}
