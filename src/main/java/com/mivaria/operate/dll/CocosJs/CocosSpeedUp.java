package com.mivaria.operate.dll.CocosJs;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;
import java.util.Locale;

public class CocosSpeedUp {
    public static boolean cocosSpeedUp = false;

    public static boolean isCocosSpeedUp() {
        return cocosSpeedUp;
    }

    public static void setCocosSpeedUp(boolean isSpeedup) {
        CocosSpeedUp.cocosSpeedUp = isSpeedup;
    }

    public static boolean isHasClass(String ClassName) {
        try {
            Class.forName(ClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void change2dSpeed(double speed) {
        try {
            Class<?> bridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalMethod = bridgeClass.getDeclaredMethod("evalString", String.class);
            Class<?> helperClass = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
            Method runOnGLThreadMethod = helperClass.getDeclaredMethod("runOnGLThread", Runnable.class);
            runOnGLThreadMethod.invoke(null, new Runnable() {
                @Override
                public void run() {
                    // 使用反射调用evalString方法
                    try {
                        evalMethod.invoke(null, String.format(Locale.ENGLISH, "cc.ssbq_speed = %f", speed)); // 执行JS代码
                    } catch (Exception e) {
                        AlLog.v("Error invoking evalString: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            AlLog.v("[GT] cocos js speed up error");
        }
    }


    public static void change3dSpeed(double speed) {
        try {
            Class<?> bridgeClass = Class.forName("com.cocos.lib.CocosJavascriptJavaBridge");
            final Method evalMethod = bridgeClass.getDeclaredMethod("evalString", String.class);
            Class<?> helperClass = Class.forName("com.cocos.lib.CocosHelper");
            Method runOnGLThreadMethod = helperClass.getDeclaredMethod("runOnGameThread", Runnable.class);
            runOnGLThreadMethod.invoke(null, new Runnable() {
                @Override
                public void run() {
                    // 使用反射调用evalString方法
                    try {
                        evalMethod.invoke(null, String.format(Locale.ENGLISH, "cc.ssbq_speed = %f", speed)); // 执行JS代码
                    } catch (Exception e) {
                        AlLog.v("Error invoking evalString: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            AlLog.v("[GT] cocos js speed up error");
        }
    }

    public static void changeSpeed(double speed) {
        if (isHasClass("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge")) {
            change2dSpeed(speed);
        } else {
            if (isHasClass("com.cocos.lib.CocosJavascriptJavaBridge")) {
                change3dSpeed(speed);
            } else {
                AlLog.e("找不到合适的加速类");
            }
        }
    }
}
