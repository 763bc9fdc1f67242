package com.mivaria.operate.dll;

import static com.mivaria.operate.account.AccountTestSupport.adult;
import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.account.AccountTestSupport.clickText;
import static com.mivaria.operate.account.AccountTestSupport.dialogNamed;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.operate.OperateServer;

/**
 * Test helpers of the dll / impl / action part: a logged-in SDK with the impl loaded, and the
 * reset of what the part keeps between tests.
 */
public final class DllTestSupport {
    /**
     * Never reset, so each login in a run uses a new account name: dllplayer1, dllplayer2 and so
     * on.
     */
    private static int accounts;

    private DllTestSupport() {
    }

    public static OperateServer server() {
        return AccountTestSupport.server();
    }

    /** Clears the part's singletons and settings. */
    public static void reset() {
        // static URLs take the API base on first use: point the SDK at the stand-in before that
        server();
        AlContext.setContext(RuntimeEnvironment.getApplication());
        AccountTestSupport.reset();
        // the device tells the app's process is in the foreground (the impl's clock counts only then)
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        DLLImplApk apk = DLLImplApk.singleton();
        // the impl's classes read the provider when they load: touch them only once it was set
        if (apk.provider != null) {
            // The floater is released before the instance is dropped, or it would be left without
            // an owner.
            if (GameTool.instance != null) {
                GameTool.instance.getFloater().release();
            }
            GameTool.instance = null;
            ImplOpeProvider.getInstance().getMessageController().discard();
            ImplOpeProvider.getInstance().getTimeMachine().timeObservers.clear();
        }
        // The provider is cleared only after the impl's pieces above, since the check above needs
        // it to still be set.
        apk.implObject = null;
        apk.mode = "--";
        apk.provider = null;
        DLLHelper helper = OperateProvider.getInstance().getDllHelper();
        // 6 is the not-loaded status the JS bridge reports before login.
        helper.initStatus = 6;
        helper.implStatus = 6;
        helper.initCallback = null;
        helper.nativeProxy = null;
        // Removing the strategy makes the next load choose the built-in impl.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(DLL.KEY_DLL_STRATEGY).commit();
        // Keys that single tests set on the shared server; they are removed so they don't carry
        // over.
        server().state.remove("dll_art_md5");
        server().state.remove("layer_popup_off");
        server().state.remove("countdown");
    }

    /** Inits the SDK, logs a new adult player in, and waits until initImpl ran. */
    public static Activity loggedIn() throws Exception {
        return login(AccountTestSupport.startOperate());
    }

    /** Logs a new adult player in with a password on an inited SDK, and waits until initImpl ran. */
    public static Activity login(Activity activity) throws Exception {
        String name = "dllplayer" + (++accounts);
        // The account is made an adult so the anti check passes and initImpl goes ahead.
        adult(name, "abc12345", null);
        AccountTestSupport.Result result = new AccountTestSupport.Result();
        Dialog d = AccountTestSupport.login(activity, result);
        // The password tab has to be open before its fields exist.
        clickText(d, "密码登录");
        ((EditText) d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"))).setText(name);
        ((EditText) d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"))).setText("abc12345");
        // Commit does not go ahead without the agreement ticked.
        click(d.findViewById(Res.id("thee_ope_account_id_cb_agreement")));
        click(d.findViewById(Res.id("thee_ope_account_id_tv_commit")));
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        ViewGroup list = dialogNamed("AccountSelectorDialog").findViewById(Res.id("thee_ope_account_selector_ll"));
        // The new account is the first entry in the selector.
        click(list.getChildAt(0));
        await(() -> Boolean.TRUE.equals(result.success));
        DLLHelper helper = OperateProvider.getInstance().getDllHelper();
        // Login reports success before initImpl has finished, so the test also waits for both
        // statuses to reach 0.
        await(() -> helper.initStatus == 0 && helper.implStatus == 0);
        return activity;
    }
}
