package com.dralelin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralelin.sdk.utils.LogToFileUtil;
import com.dralelin.sdk.utils.RoleReportChecker;
import com.quicksdk.QuickSDK;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: clears the SDK singletons after a test (the next test's Application sets them up
 * again; HttpManager stays: Application.onTerminate shuts its pool down at the test's end) and waits for work of the HTTP threads to reach the main looper.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static void reset() throws Exception {
        // Nulling these makes the next test's Application build them anew.
        DralelinSdk.instance = null;
        PluginManager.instance = null;
        GateRequester.instance = null;
        // These fields are private statics, so they are set through reflection. clear() passes
        // null as the target, so it works only on static fields.
        clear(AimiSdkAccount.class, "account");
        clear(AimiSdkPay.class, "aimiSdkPay");
        clear(QUICKSDKAdapter.class, "instance");
        RoleReportChecker.getInstance().stop();
        LogToFileUtil.appContext = null;
        QuickSDK quick = QuickSDK.getInstance();
        // QuickSDK itself is kept; only the notifiers, which point into the ended test, are
        // dropped.
        quick.setInitNotifier(null);
        quick.setLoginNotifier(null);
        quick.setLogoutNotifier(null);
        quick.setSwitchAccountNotifier(null);
        quick.setPayNotifier(null);
        quick.setExitNotifier(null);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Idles the main looper until the condition holds (at most 10 s).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle() runs only what is due now and does not move the looper clock, unlike
            // AccountTestSupport.await.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The limit is wall time, so a condition that never holds fails after about 10 s.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // The sleep gives the HTTP threads time to post their results before the next idle.
            Thread.sleep(20);
        }
    }
}
