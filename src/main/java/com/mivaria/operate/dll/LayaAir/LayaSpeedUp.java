/*
 * Sets the LayaAir timer scale by running a script line through the engine's ConchJNI.RunJS, found
 * by reflection.
 */
package com.mivaria.operate.dll.LayaAir;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * <p>
 * LayaAir native engine speed through its JS bridge
 */
public class LayaSpeedUp {
    /**
     * Reflection avoids a compile-time dependency on LayaAir. Without the engine, the error is
     * only logged. Speed 2 sends "Laya.timer.scale = 2.000000", and the English locale keeps a dot
     * as the decimal mark.
     */
    public static void layaChangeSpeed(double speed) {
        try {
            Class<?> conch = Class.forName("layaair.game.browser.ConchJNI");
            Method runJS = conch.getDeclaredMethod("RunJS", String.class);
            runJS.invoke(null, String.format(Locale.ENGLISH, "Laya.timer.scale = %f", speed));
        } catch (Exception e) {
            AlLog.v("[GT] laya speed up error: " + e.getMessage());
        }
    }
}
