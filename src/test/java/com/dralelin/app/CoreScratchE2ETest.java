package com.dralelin.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.operate.OperateServer;

@RunWith(RobolectricTestRunner.class)
public class CoreScratchE2ETest {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OperateServer server = OperateServer.shared().pointAt(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG1 " + d);
        d.findViewById(Res.id("thee_id_tv_positive")).performClick();
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Dialog d2 = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG2 " + d2 + " showing=" + (d2 != null && d2.isShowing()));
        System.out.println("CALLS conf=" + server.calls("conf").size() + " crypt=" + server.calls("crypt-key").size()
                + " exit=" + server.calls("game-exitPopup").size() + " label=" + server.calls("label-single").size());
        for (OperateServer.Call c : server.calls("label-single")) System.out.println("LABEL " + c.param("key"));
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
