/*
 * Checks what follows a finished login: setUp logs a registered player in by password and picks
 * the first game account, and each test works from there. Tests cover logging in again from the
 * stored session with the in-memory user cleared, a default-account banner that logs in with no
 * tap, a role change pushed through ApiAccount.saveUserInfo, cancelling the dialog, and fetching
 * the client code before and after logout. The path of a login not yet made is forced by resetting
 * the user provider and clearing OperateProvider.ready.
 */
package com.mivaria.operate.account.dialog;

import static com.mivaria.operate.account.AccountTestSupport.adult;
import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.awaitDialog;
import static com.mivaria.operate.account.AccountTestSupport.dialogNamed;
import static com.mivaria.operate.account.AccountTestSupport.login;
import static com.mivaria.operate.account.AccountTestSupport.server;
import static com.mivaria.operate.account.AccountTestSupport.startOperate;
import static com.mivaria.operate.account.dialog.LoginJobsTest.passwordLogin;
import static com.mivaria.operate.account.dialog.LoginJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.account.AccountTestSupport.Result;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.operate.AccountRoutes;

/**
 * After a login: auto login from the saved session, role switch, cancel, and the client code of
 * the logged-in player.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {
    private Activity activity;
    /**
     * The registered player; its games list holds the game account each login must return.
     */
    private AccountRoutes.Account account;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.reset();
        activity = startOperate();
        account = adult("player21", "abc12345", null);
        Result first = new Result();
        // Index 0 picks the first game account in the selector; the login must have succeeded
        // before any test runs.
        select(passwordLogin(login(activity, first), "player21", "abc12345"), 0, first);
        assertTrue(first.success);
    }

    @After
    public void tearDown() {
        AccountTestSupport.reset();
    }

    @Test
    public void savedSessionLogsInWithoutTheDialog() throws Exception {
        // what a restart keeps: the stored session, not the memory
        String savedToken = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        // Clearing the in-memory user and the ready flag leaves only the stored session, so the
        // next login has to come from storage.
        OperateProvider.getInstance().getUserProvider().reset();
        OperateProvider.getInstance().ready = false;
        // Dialogs shown so far, so the later loop looks only at dialogs this login opened.
        int shown = ShadowDialog.getShownDialogs().size();
        // Cleared so the user-detail check sees only this login's requests.
        server().clearCalls();
        Result again = new Result();
        TheeOperate.login(activity, again);
        await(() -> dialogNamed("AccountSelectorDialog") != null);
        // Some user-detail request must carry the token saved before the reset in its MTOKEN
        // header.
        assertTrue(server().calls("info/user-detail").stream().anyMatch(c -> savedToken.equals(c.header("MTOKEN"))));
        // No LoginDialog among the new dialogs: the login went straight to the selector.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof LoginDialog);
        }

        select(dialogNamed("AccountSelectorDialog"), 0, again);
        assertTrue(again.success);
        assertEquals(account.games.get(0).account, again.user.getAccount());
    }

    @Test
    public void defaultAccountLoginShowsItsBannerThenDismissesIt() throws Exception {
        // Marks the first game account default and turns on the config that shows it; finally
        // turns the config off again.
        account.games.get(0).isDefault = true;
        OperateProvider.getInstance().getConfigModel().accountConfig.showDefaultAccount = true;
        // the banner's spinner asks for frames without end; unpaused, each frame moves the clock on
        ShadowChoreographer.setPaused(true);
        try {
            OperateProvider.getInstance().getUserProvider().reset();
            OperateProvider.getInstance().ready = false;
            Result again = new Result();
            TheeOperate.login(activity, again);
            int switchId = Res.id("thee_ope_account_default_iv_switch");
            // The banner is not looked up as a Dialog, so it is found through the window that
            // holds its switch view.
            await(() -> windowWith(switchId) != null);
            assertNotNull(AccountTestSupport.findText(windowWith(switchId), account.games.get(0).nick));

            // The login ends by itself with no tap, on the default account.
            await(() -> again.success != null);
            assertTrue(again.success);
            assertEquals(account.games.get(0).account, again.user.getAccount());
            // Moves the main looper on three seconds; by then the banner window must be gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(windowWith(switchId));
        } finally {
            OperateProvider.getInstance().getConfigModel().accountConfig.showDefaultAccount = false;
            ShadowChoreographer.setPaused(false);
        }
    }

    /** The root of the shown window that holds the view with that id. */
    static View windowWith(int id) {
        // Scans every root view the window manager knows, dialogs or not, and returns the first
        // whose tree holds the id, or null.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.findViewById(id) != null) return root;
        }
        return null;
    }

    @Test
    public void roleSwitchLogsOutAndTheNextLoginGivesTheNewRole() throws Exception {
        final boolean[] loggedOut = new boolean[1];
        // The listener flags the logout a role change causes.
        TheeOperate.setUserListener(() -> loggedOut[0] = true);
        // Saving another user's info while logged in logs the current player out and fires the
        // listener.
        ApiAccount.saveUserInfo(new UserInfoEntity("role-2", "token-2"));
        assertTrue(loggedOut[0]);
        assertFalse(TheeOperate.isLogin());

        Result again = new Result();
        // The next login returns the saved role and token with no tap on any dialog.
        TheeOperate.login(activity, again);
        await(() -> again.success != null);
        assertTrue(again.success);
        assertEquals("role-2", again.user.getAccount());
        assertEquals("token-2", again.user.getToken());
    }

    @Test
    public void cancellingTheDialogEndsTheLoginWithCode1() throws Exception {
        // Logs out first so login opens the dialog instead of using the session.
        TheeOperate.logout();
        Result again = new Result();
        Dialog d = login(activity, again);
        // Cancelling ends the login with failure code 1.
        d.cancel();
        await(() -> again.success != null);
        assertFalse(again.success);
        assertEquals(1, again.code);
    }

    @Test
    public void clientCodeComesFromTheServerForTheSession() throws Exception {
        final String[] code = new String[1];
        // The callback stores the data on success and "failed" otherwise; the stub's codes start
        // with "cc" and the request carries way=11.
        ClientCodeReceiver.requestClientCode(r -> code[0] = r.success() ? r.data() : "failed");
        await(() -> code[0] != null);
        assertTrue(code[0].startsWith("cc"));
        assertEquals("11", server().last("passport/client-code").param("way"));
    }

    @Test
    public void afterLogoutAFailedCodeRequestGivesNoOldCode() throws Exception {
        // Clears the cached code, uid and expiry so the first request has to go to the server.
        ClientCodeReceiver.cachedCode = null;
        ClientCodeReceiver.cachedUid = "";
        ClientCodeReceiver.expireAt = 0;
        final String[] code = new String[1];
        ClientCodeReceiver.requestClientCode(r -> code[0] = r.success() ? r.data() : "failed");
        await(() -> code[0] != null);
        assertTrue(code[0].startsWith("cc"));
        // logged out, the request fails each time: the logged-out player's code is not handed on
        TheeOperate.logout();
        // Two requests after logout, each from a null slot; the last must report failure, not the
        // code fetched before.
        for (int i = 0; i < 2; i++) {
            code[0] = null;
            ClientCodeReceiver.requestClientCode(r -> code[0] = r.success() ? r.data() : "failed");
            await(() -> code[0] != null);
        }
        assertEquals("failed", code[0]);
    }

    @Test
    public void aLaterLoginShowsItsPageOnItsOwnActivity() throws Exception {
        // the setUp's login was on the first activity; logged out, and as after a restart (not ready,
        // no saved session), the game logs in from another one
        TheeOperate.logout();
        OperateProvider.getInstance().ready = false;
        // A second activity built after logout, with ready cleared and no saved session.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        TheeOperate.login(second, new Result());
        Dialog d = awaitDialog("LoginDialog");
        // The dialog belongs to the new activity, not the one from setUp.
        assertSame(second, d.getOwnerActivity());
    }
}
