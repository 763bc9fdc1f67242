package com.mivaria.operate.dll;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the impl loader: a strategy that can't load falls back to the built-in impl, and a
 * failed load is tried again once the device ids are ready.
 */
@RunWith(RobolectricTestRunner.class)
public class DllRulesTest {

    @Before
    public void setUp() {
        DllTestSupport.reset();
    }

    @After
    public void tearDown() {
        DllTestSupport.reset();
    }

    @Test
    public void internalImplWithoutItsAssetUsesTheBuiltinOneAndAFailedLoadIsRetried() throws Exception {
        Activity activity = AccountTestSupport.startOperate();
        // No asset ships for the Internal strategy, so the load ends up on the built-in impl.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DLL.KEY_DLL_STRATEGY, "Internal").commit();
        final AlResult<?>[] done = new AlResult<?>[1];
        DLL.initialize(activity, result -> done[0] = result);
        await(() -> done[0] != null);
        assertTrue(done[0].success());
        assertEquals("Builtin", DLLImplApk.singleton().getMode());

        DLLHelper helper = OperateProvider.getInstance().getDllHelper();
        // Status 1 stands for a failed load; autoRestoreAfterOaid loads again until the status is
        // 0.
        helper.initStatus = 1;
        helper.autoRestoreAfterOaid();
        await(() -> helper.initStatus == 0);
        // a load that went well is not repeated
        helper.autoRestoreAfterOaid();
        assertEquals(0, helper.initStatus);
    }
}
