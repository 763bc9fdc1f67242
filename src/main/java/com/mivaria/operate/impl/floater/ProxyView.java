/*
 * Wraps one View handed to the floater and passes pause and resume on to it and to the game
 * activity. Each call first runs the typed GLSurfaceView callback when the view is one. It then
 * tries, by reflection, the activity's own lifecycle method, the view's pause/resume,
 * onPause/onResume and windowFocusChanged, and the activity's onWindowFocusChanged, and ends with
 * the WebView callback when the view is one. Every reflective step sits in its own try block, so a
 * missing method or a throwing call goes to ExceptionHandlerDelegate and the remaining steps still
 * run in the written order.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;

/**
 * 代理类，构造浮标Impl时用来承接View
 */
class ProxyView {

    /**
     * May be null, in which case pause and resume do nothing at all.
     */
    public final View view;

    public ProxyView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void pause() {
        if (view != null) {
            AlLog.e("[GT] Floater onPause");

            if (view instanceof GLSurfaceView) {
                ((GLSurfaceView) view).onPause();
            }
            try {
                Activity act = DLLImplApk.singleton().getProvider().gameActivity();
                // getDeclaredMethod searches only the activity's own runtime class, so an onPause
                // declared only in a superclass is not found and the step ends in the catch;
                // setAccessible lets a protected override be invoked.
                Method method = act.getClass().getDeclaredMethod("onPause");
                method.setAccessible(true);
                method.invoke(act);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                // getMethod finds only public methods, inherited ones included; a view without a
                // public no-argument pause throws NoSuchMethodException, which is handled like any
                // other failure here.
                Method method = view.getClass().getMethod("pause");
                method.setAccessible(true);
                method.invoke(view);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Method method = view.getClass().getMethod("onPause");
                method.setAccessible(true);
                method.invoke(view);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Method method = view.getClass().getMethod("windowFocusChanged", boolean.class);
                method.setAccessible(true);
                method.invoke(view, true);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Activity act = DLLImplApk.singleton().getProvider().gameActivity();
                // While pausing, the activity is told its window lost focus (false); resume makes
                // the same call with true.
                Method method = act.getClass().getMethod("onWindowFocusChanged", boolean.class);
                method.setAccessible(true);
                method.invoke(act, false);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            if (view instanceof WebView) {
                ((WebView) view).onPause();
            }
        }
    }

    /**
     * nativeResume gates only GLSurfaceView.onResume; every reflective step and the WebView resume
     * run whatever its value.
     */
    public void resume(boolean nativeResume) {
        if (view != null) {
            AlLog.e("[GT] Floater onResume");

            if (view instanceof GLSurfaceView) {
                AlLog.e("[GT] Floater isGLSurfaceView");
                if (nativeResume) {
                    ((GLSurfaceView) view).onResume();
                }
            }
            try {
                Activity act = DLLImplApk.singleton().getProvider().gameActivity();
                Method method = act.getClass().getDeclaredMethod("onResume");
                method.setAccessible(true);
                method.invoke(act);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Method method = view.getClass().getMethod("resume");
                method.setAccessible(true);
                method.invoke(view);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Method method = view.getClass().getMethod("onResume");
                method.setAccessible(true);
                method.invoke(view);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Method method = view.getClass().getMethod("windowFocusChanged", boolean.class);
                method.setAccessible(true);
                method.invoke(view, true);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }
            try {
                Activity act = DLLImplApk.singleton().getProvider().gameActivity();
                Method method = act.getClass().getMethod("onWindowFocusChanged", boolean.class);
                method.setAccessible(true);
                method.invoke(act, true);
            } catch (Throwable t) {
                ExceptionHandlerDelegate.handle(t);
            }

            if (view instanceof WebView) {
                AlLog.e("[GT] Floater isWebView");
                ((WebView) view).onResume();
            }
        }
    }
}
