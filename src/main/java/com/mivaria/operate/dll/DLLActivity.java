/*
 * Base activity that, once its own onCreate has run, takes assets, class loader, resources and
 * theme from the shared DLLImplApk instead of its own context, so that screens whose code and
 * layouts live in the implementation apk resolve against it.
 */
package com.mivaria.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DLLActivity
    extends AbsActivity
{
    // Set once created; from then on assets, classes, resources and theme come from the implementation apk
    public boolean dllLoaded;

    public final DLLImplApk getImpl() { return DLLImplApk.singleton(); }

    @Override public AssetManager getAssets()
    { return dllLoaded ? getImpl().getAssets() : super.getAssets(); }

    @Override public ClassLoader getClassLoader()
    { return dllLoaded ? getImpl().getClassLoader() : super.getClassLoader(); }

    /**
     * Fragments are always built with the implementation class loader, whatever dllLoaded is. The
     * class's no-argument constructor is made accessible and called by reflection; any reflective
     * failure is printed and null is returned.
     */
    @Override public Fragment instantiateFragment(String fragment) {
        Fragment fragInstance = null;
        try {
            ClassLoader cl = DLLImplApk.singleton().getClassLoader();
            Class<?> clazz = cl.loadClass(fragment);
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            fragInstance = (Fragment) c.newInstance((Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return fragInstance;
    }

    @Override public Resources getResources()
    { return dllLoaded ? getImpl().getResources() : super.getResources(); }

    /**
     * A new theme is made on the implementation resources and the activity's own theme is copied
     * into it, so theme attributes resolve against the loaded apk.
     */
    @Override public Resources.Theme getTheme()
    { return dllLoaded ? getImpl().getTheme(super.getTheme()) : super.getTheme(); }

    /**
     * The flag is set only after super.onCreate, so framework setup during creation still uses the
     * activity's own context.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); dllLoaded = true;
    }
}
