/*
 * Loads the implementation apk with the strategy stored in the default shared preferences. It
 * installs the host provider first, then runs the strategy's load. It reports the result to the
 * listener on the main thread. The result is OK only when an implementation object exists.
 */
package com.mivaria.operate.dll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;

/**
 * <p>
 * Loads the implementation apk with the preferred strategy
 */
public final class DLL {
    public static final String KEY_DLL_STRATEGY = "key_dll_strategy";

    public static void initialize(Context context, final AlListener<DLLImplApk> listener) {
        final Context ctx = context != null ? context : AlContext.appContext();
        LoadStrategy strategy;
        // A stored name that matches no LoadStrategy constant falls back to Builtin instead of
        // failing.
        try {
            strategy = LoadStrategy.valueOf(preferredStrategy());
        } catch (IllegalArgumentException e) {
            strategy = LoadStrategy.Builtin;
        }
        // the implementation reads the provider in static fields: set it before any impl class loads
        DLLImplApk.singleton().setProvider(new DLLProvider());
        AlLog.v("[DLL] initialize with strategy %s", strategy);
        strategy.load(ctx, new AlProgress<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                DLLImplApk implApk = result.data();
                // A loaded apk that has no implementation object is still reported as failure code
                // 1.
                final AlResult<DLLImplApk> r = (implApk != null && implApk.hasImplObject())
                        ? new AlResult<>(AlResult.OK, implApk)
                        : new AlResult<>(1, false, "no implementation object");
                // The listener runs directly when the call is already on the main thread.
                // Otherwise it is posted there, so it always runs on the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onFinished(r);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(r));
                }
            }
        });
    }

    /**
     * Returns Builtin's name when no strategy has been stored.
     */
    public static String preferredStrategy() {
        return PreferenceManager.getDefaultSharedPreferences(AlContext.appContext())
                .getString(KEY_DLL_STRATEGY, LoadStrategy.Builtin.name());
    }
}
