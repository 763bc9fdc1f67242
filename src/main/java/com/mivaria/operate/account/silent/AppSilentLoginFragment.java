/*
 * Hosts a silent login attempt. On creation it checks that the SDK options exist and the provider
 * context is ready, and if so hands itself to AppSilentLoginHandler. The handler launches another
 * app for a result, which onActivityResult passes back to the same handler. If the state is not
 * ready, it re-initializes the SDK, sends a failure result with code 5 and removes itself.
 */
package com.mivaria.operate.account.silent;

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

public class AppSilentLoginFragment extends MediatorFragment {

    public final AppSilentLoginHandler handler = new AppSilentLoginHandler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded whatever its request code; the handler acts only on
        // its own code.
        handler.onSilentLoginResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchScreenCompat.applyCutoutToActivityWindow(getActivity());

        TheeOptions options = TheeOperate.getOptions();
        // initSdk is reached with a null options object when getOptions returned null.
        if (options == null || !OperateProvider.getInstance().isContextReady()) {
            if (getActivity() != null) {
                initSdk(getActivity(), options);
                Login.getInstance().sendResultMessage(new AlResult<Void>(5, false, Res.string("thee_error_broken_state")));
                removeSelf();
            } else {
                // Without an activity, nothing is initialized, no result is sent and the fragment
                // stays attached.
                AlLog.v("AppLoginFragment onCreate getContext is null");
            }
            return;
        }

        handler.startVendingLogin(this);
    }
}
