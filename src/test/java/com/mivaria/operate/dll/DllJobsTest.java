/*
 * Runs the impl loader end to end against the OperateServer. After a login the built-in impl is
 * loaded and fetches its config and messages. An external impl whose download fails the md5 check
 * falls back to the built-in one. The game tool bridge reports the loader status before and after
 * login. DllTestSupport.reset runs before and after each test, because the loader, helper and impl
 * keep static state.
 */
package com.mivaria.operate.dll;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.dll.DllTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The dll jobs: loading the impl part (built in, or downloaded and falling back), its life cycle
 * on login, and the game tools' JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DllJobsTest {

    @Before
    public void setUp() {
        DllTestSupport.reset();
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    @Test
    public void afterLoginTheBuiltinImplIsLoadedAndInitialised() throws Exception {
        DllTestSupport.loggedIn();

        DLLImplApk apk = DLLImplApk.singleton();
        // Mode Builtin and an OperateImpl object show that the built-in impl was chosen and
        // initialised.
        assertEquals("Builtin", apk.getMode());
        assertTrue(apk.getImplObject(Object.class) instanceof OperateImpl);
        assertNotNull(apk.getProvider());
        // initImpl fetched the impl's config and its messages with the logged-in token
        assertEquals("dll", server().last("conf").query.get("source"));
        assertFalse(server().last("ad-layerPopup").param("token").isEmpty());
    }

    @Test
    public void externalImplWithWrongMd5FallsBackToBuiltin() throws Exception {
        Activity activity = AccountTestSupport.startOperate();
        // commit, not apply, so the External strategy is written before DLL.initialize reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DLL.KEY_DLL_STRATEGY, "External").commit();
        // The test treats this md5 as wrong for the served apk, so the external load must fail.
        server().state.put("dll_art_md5", "00000000000000000000000000000000");
        // A one-slot array lets the lambda hand back the result, and await polls it until the
        // callback has run.
        final AlResult<?>[] done = new AlResult<?>[1];

        DLL.initialize(activity, result -> done[0] = result);
        await(() -> done[0] != null);

        // The load still reports success: it fetched the apk with GET and then fell back to
        // Builtin.
        assertTrue(done[0].success());
        assertEquals("Builtin", DLLImplApk.singleton().getMode());
        assertEquals("GET", server().last("dll/impl.apk").method);
        // each step is tracked: the failed download last
        await(() -> "action_download_apk".equals(server().last("dll-track").param("event")));
        // the bad download is not kept for a later resume
        assertFalse(new File(activity.getFilesDir(), "dll/external/impl.apk").exists());
    }

    @Test
    public void gameToolBridgeTellsTheStatus() throws Exception {
        Activity activity = AccountTestSupport.startOperate();
        DLLHelper helper = OperateProvider.getInstance().getDllHelper();
        IOperateNative bridge = helper.newImplNative(new AlWebView(activity));
        assertEquals("gameToolNativeApi", bridge.name());
        // not loaded yet: the loader's status
        assertEquals(6, new JSONObject(bridge.invoke("{\"name\":\"getGameToolStatus\"}")).getInt("status"));

        DllTestSupport.login(activity);
        // A new bridge made after login reports status 0, the value login waits for in initStatus
        // and implStatus.
        bridge = helper.newImplNative(new AlWebView(activity));
        assertEquals(0, new JSONObject(bridge.invoke("{\"name\":\"getGameToolStatus\"}")).getInt("status"));
        // other actions reach the impl's game tools
        JSONObject floater = new JSONObject(bridge.invoke("{\"name\":\"getFloatWindowSwitch\"}"));
        assertFalse(floater.getBoolean("enabled"));
    }
}
