/*
 * Creates instances reflectively, from a Class object or a class name, by making the first
 * declared constructor accessible and calling it with no arguments. Every failure is logged and
 * turned into a null return.
 */
package com.mivaria.operate.support;

import android.text.TextUtils;

import java.lang.reflect.Constructor;

public class Reflect {
    public static <T> T newInstance(Class<? extends T> clazz) {
        if (null != clazz) {
            try {
                Constructor<?>[] defConstructors = clazz.getDeclaredConstructors();
                if (defConstructors.length != 0) {
                    // Declared constructors come in no guaranteed order. If the chosen one takes
                    // parameters, the no-argument newInstance() throws, and the method logs that
                    // and returns null.
                    Constructor<?> noArgConstructor = defConstructors[0];
                    noArgConstructor.setAccessible(true);
                    Object instance = noArgConstructor.newInstance();
                    return clazz.cast(instance);
                }
            } catch (Exception e) {
                AlLog.e(e, "reflect create class error: %s", clazz.getName());
            }
        }

        return null;
    }

    public static <T> T newInstance(String fullName, Class<? extends T> clazz) {
        try {
            // A null or empty name returns null without logging. Otherwise the class is loaded and
            // instantiated, then cast to clazz; a type mismatch throws ClassCastException, which
            // is caught below.
            if (!TextUtils.isEmpty(fullName)) {
                Class targetClass = Class.forName(fullName);
                Constructor[] defConstructors = targetClass.getDeclaredConstructors();
                if (defConstructors.length != 0) {
                    Constructor noArgConstructor = defConstructors[0];
                    noArgConstructor.setAccessible(true);
                    Object instance = noArgConstructor.newInstance();
                    return clazz.cast(instance);
                }
            }
        } catch (Exception e) {
            AlLog.e(e, "reflect create class error: %s", fullName);
        }
        return null;
    }

}
