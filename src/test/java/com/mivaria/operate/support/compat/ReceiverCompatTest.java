/*
 * Registers a receiver through ReceiverCompat, sends a matching intent with notifyReceiver from an
 * activity, and counts deliveries. Delivery happens only when the main looper idles, so the count
 * is checked after each idle. The receiver is then unregistered twice, and null is unregistered
 * too. None of these calls throws, and a later broadcast no longer reaches the receiver.
 */
package com.mivaria.operate.support.compat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** An in-app broadcast reaches the registered receivers; unregistering is safe to repeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiverCompatTest {

    @Before
    public void setUp() {
        AlContext.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notifyReachesRegisteredReceiversUntilUnregistered() {
        // One-element array because the anonymous receiver can only capture final locals.
        final int[] got = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0]++;
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The filter action must equal the action of the notified intent for delivery.
        ReceiverCompat.registerReceiver(receiver, new IntentFilter("close_dialog"));
        ReceiverCompat.notifyReceiver(activity, new Intent("close_dialog"));
        // Delivery is queued on the main looper, so the count stays 0 until it idles.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got[0]);

        ReceiverCompat.unregisterReceiver(receiver);
        ReceiverCompat.unregisterReceiver(receiver);
        // A null receiver is accepted without an exception.
        ReceiverCompat.unregisterReceiver(null);
        ReceiverCompat.notifyReceiver(activity, new Intent("close_dialog"));
        ShadowLooper.idleMainLooper();
        // Still 1, so the unregistered receiver got no second delivery.
        assertEquals(1, got[0]);
    }
}
