/*
 * Process-wide holder for what the loaded implementation provides: class loader, assets,
 * resources, native library directory, the implementation object, and version and tracking
 * details. One of the two supply methods fills the loading parts, either from the host context or
 * from a separately loaded apk. Both also register slide transitions and look up dialog style ids.
 * setImplInfo and setProvider add the rest, and DLLActivity, DLLHelper and DllContextWrapper read
 * these fields so that code, layouts and themes come from one apk.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.mivaria.operate.BuildConfig;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.IntentLauncher;

import java.lang.reflect.Field;

public final class DLLImplApk
{
    public static final DLLImplApk INSTANCE = new DLLImplApk();

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    /**
     * Stored as Object and cast on request by getImplObject; null until setImplInfo supplies it.
     */
    public Object implObject;

    /**
     * Compared against "Builtin" and "External"; the initial value matches neither mode.
     */
    public String mode = "--";
    public String versionName;
    public int versionCode;
    public String mainPkgName;
    public int mainVersionCode;
    public String implPkgName;
    public String trackId;

    public AssetManager assets;
    public ClassLoader classLoader;
    public Resources resources;
    public IDLLProvider provider;

    public int dialogTheme;
    public int dialogTransition;
    public String nativeLibDir;

    public AssetManager getAssets() {
        return assets;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }

    public int getDialogTransition() {
        return dialogTransition;
    }

    public String getImpJniLib() {
        return nativeLibDir;
    }

    /**
     * Class.cast returns null for a null object and throws ClassCastException when the object is
     * not of the requested type.
     */
    public <T> T getImplObject(Class<T> t) {
        return t.cast(implObject);
    }

    public String getImplPkgName() {
        return implPkgName;
    }

    /**
     * Each call builds a new wrapper on the activity's base context, so the inflated views use the
     * implementation's assets and resources.
     */
    public LayoutInflater getLayoutInflator(Activity activity) {
        DllContextWrapper dcw = new DllContextWrapper();
        dcw.attachActivity(activity);
        return LayoutInflater.from(dcw);
    }

    public LayoutInflater getLayoutInflator(Application application) {
        DllContextWrapper dcw = new DllContextWrapper();
        dcw.attachApplication(application);
        return LayoutInflater.from(dcw);
    }

    public String getMainPkgName() {
        return mainPkgName;
    }

    /**
     * Reads the host version code from BuildConfig's VERSION_CODE by reflection once and caches
     * it, with 0 treated as not yet read. A reflection failure returns a fixed fallback without
     * caching it, so the next call tries again.
     */
    public int getMainVersionCode() {
        if (mainVersionCode != 0) {
            return mainVersionCode;
        }
        try {
            final Field versionCode = BuildConfig.class.getField("VERSION_CODE");
            mainVersionCode = versionCode.getInt(null);
        }
        catch (Exception e) {
            AlLog.e(e, "reflect main version code failed: %s", e.getMessage());
            return 183;
        }
        return mainVersionCode;
    }

    public String getMode() {
        return mode;
    }

    public IDLLProvider getProvider() {
        return provider;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Needs resources to have been supplied first. The base theme's attributes are copied into a
     * new theme built on the implementation resources.
     */
    public Resources.Theme getTheme(Resources.Theme base) {
        Resources.Theme theme = resources.newTheme();
        theme.setTo(base);
        return theme;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Example: versionCode 42 with a versionName containing SNAPSHOT gives "42s"; otherwise the
     * result is "42".
     */
    public String getVersionSymbol() {
        return (versionName != null && versionName.contains("SNAPSHOT")) ? versionCode + "s" : String.valueOf(versionCode);
    }

    public boolean hasImplObject() {
        return this.implObject != null;
    }

    public boolean isBuiltinMode() {
        return "Builtin".equals(mode);
    }

    public boolean isExternalMode() {
        return "External".equals(mode);
    }

    public boolean isWebPreHooked() {
        return WebEnginePreHook.webSpeedUp;
    }

    public void setImplInfo(String mode, String versionName, int versionCode, String trackId, Object implObject) {
        this.mode = mode;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.trackId = trackId;
        this.implObject = implObject;
    }

    public void setProvider(IDLLProvider provider) {
        this.provider = provider;
    }

    /**
     * Built-in case: the host context serves as the implementation, so the main and implementation
     * package names are the same.
     */
    public DLLImplApk supply(Context hostInterface) {
        mainPkgName = implPkgName = hostInterface.getPackageName();
        classLoader = hostInterface.getClassLoader();
        assets = hostInterface.getAssets();
        resources = hostInterface.getResources();
        nativeLibDir = hostInterface.getApplicationInfo().nativeLibraryDir;
        applyTransition();
        dialogTransition = Res.style("OpeApi.Anim.Slide");
        dialogTheme = Res.style("OpeApi.Theme.Dialog.Base");
        return this;
    }

    /**
     * External case: the implementation package comes from the caller, while the main package
     * comes from the app context.
     */
    public DLLImplApk supply(String pkg, ClassLoader cl, AssetManager am, Resources re, String nativeLibPath) {
        implPkgName = pkg;
        mainPkgName = AlContext.appContext().getPackageName();
        classLoader = cl;
        assets = am;
        resources = re;
        nativeLibDir = nativeLibPath;
        applyTransition();
        dialogTransition = Res.style("OpeApi.Anim.Slide");
        dialogTheme = Res.style("OpeApi.Theme.Dialog.Base");
        return this;
    }

    @Override public String toString() {
        return "DLLImplApk{" +
            "mMode='" + mode + '\'' +
            ", mTrackId='" + trackId + '\'' +
            ", mVersionName='" + versionName + '\'' +
            ", mVersionCode=" + versionCode +
            ", mImplPkgName='" + implPkgName + '\'' +
            ", mImplObject=" + implObject +
            '}';
    }

    /**
     * Resolves four animation ids by name and passes them to IntentLauncher as its screen
     * transitions.
     */
    public final void applyTransition() {
        final int slideIn = Res.anim("thee_ope_support_slide_in_right");
        final int slideOut = Res.anim("thee_ope_support_slide_out_left");
        final int slideBack = Res.anim("thee_ope_support_slide_in_left");
        final int slideBackPop = Res.anim("thee_ope_support_slide_out_right");
        IntentLauncher.transition(slideIn, slideOut, slideBack, slideBackPop);
    }

    // Context that inflates layouts with the implementation apk's assets and resources
    public class DllContextWrapper
        extends ContextThemeWrapper
    {
        private DllContextWrapper() { }

        public void attachActivity(Activity activity) {
            // Attaches only when no base context is set yet, because a ContextWrapper accepts only
            // one base context; later calls do nothing.
            if (getBaseContext() == null && activity != null) {
                attachBaseContext(activity.getBaseContext());
            }
        }

        public void attachApplication(Application application) {
            if (getBaseContext() == null && application != null) {
                attachBaseContext(application.getBaseContext());
            }
        }

        /**
         * Assets and resources are read from the enclosing DLLImplApk fields each time, not from
         * the base context.
         */
        @Override public AssetManager getAssets() {
            return assets;
        }

        @Override public Resources getResources() {
            return resources;
        }
    }
}
