/*
 * Patches GLSurfaceView through Pine method hooks that use reflection on its private fields.
 * Around onDetachedFromWindow, the hook hides mGLThread, restores it afterwards and clears
 * mDetached. After onAttachedToWindow, a second hook clears mDetached again.
 * findGLSurfaceViewClass locates the class that declares these fields, and errors go to
 * ExceptionHandlerDelegate.
 */
package com.mivaria.operate.impl.floater;

import android.opengl.GLSurfaceView;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Field;
import java.util.Objects;

import top.canyie.pine.Pine;
import top.canyie.pine.PineConfig;
import top.canyie.pine.callback.MethodHook;

class HookUtil {
    public static HookUtil instance = null;

    public HookUtil() {}

    public static HookUtil getInstance() {
        if (instance == null) {
            instance = new HookUtil();
        }
        return instance;
    }

    public void installHooks(FloaterConfig config) {
        // Nothing is hooked for a null config or for the Unity engine type. A missing method is
        // passed to ExceptionHandlerDelegate instead of being thrown.
        if (config != null && config.getEngineType() != FloaterConfig.EngineType.UNITY) {
            PineConfig.debug = true;
            PineConfig.debuggable = true;

            try {
                // Keep the GL thread of a GLSurfaceView alive across detach, so it can be re-attached elsewhere.
                Pine.hook(GLSurfaceView.class.getDeclaredMethod("onDetachedFromWindow"),
                    new MethodHook() {
                       // A single field shared by every GLSurfaceView this hook sees; it carries
                       // the thread from beforeCall to afterCall of one detach.
                       public Object glThread = null;

                        @Override
                        public void beforeCall(Pine.CallFrame callFrame)  throws Throwable{
                            super.beforeCall(callFrame);
                            try {
                                // The field is read and then set to null before the original
                                // method runs, so the original detach finds no GL thread.
                                Field field = Objects.requireNonNull(findGLSurfaceViewClass(callFrame.thisObject.getClass())).getDeclaredField("mGLThread");
                                field.setAccessible(true);

                                glThread = field.get(callFrame.thisObject);
                                field.set(callFrame.thisObject, null);
                            } catch (Throwable throwable) {
                                ExceptionHandlerDelegate.handle(throwable);
                            }

                        }

                        @Override
                        public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                            super.afterCall(callFrame);
                            // When beforeCall stored a thread, that thread is put back and
                            // mDetached is set to false, so the view counts as not detached
                            // afterwards.
                            if (glThread != null) {
                                Class<?> glSurfaceViewClass = findGLSurfaceViewClass(callFrame.thisObject.getClass());
                                Field field = Objects.requireNonNull(glSurfaceViewClass).getDeclaredField("mGLThread");
                                field.setAccessible(true);
                                field.set(callFrame.thisObject, glThread);

                                field = glSurfaceViewClass.getDeclaredField("mDetached");
                                field.setAccessible(true);
                                field.set(callFrame.thisObject, false);
                            } else {
                                AlLog.e("[GT] floater glThread is null, so floater can not show!!!");
                            }
                        }
                    });

                Pine.hook(GLSurfaceView.class.getDeclaredMethod("onAttachedToWindow"), new MethodHook() {
                    @Override
                    public void beforeCall(Pine.CallFrame callFrame)  throws Throwable{
                        super.beforeCall(callFrame);
                    }

                    @Override
                    public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                        super.afterCall(callFrame);
                        try {
                            // Clears mDetached after attach, which matches the state the detach
                            // hook leaves.
                            Field field = Objects.requireNonNull(findGLSurfaceViewClass(callFrame.thisObject.getClass())).getDeclaredField("mDetached");
                            field.setAccessible(true);
                            field.set(callFrame.thisObject, false);
                        } catch (Throwable throwable) {
                            ExceptionHandlerDelegate.handle(throwable);
                        }
                    }
                });

            } catch (NoSuchMethodException exception) {
                ExceptionHandlerDelegate.handle(exception);
            }
        }
    }

    /**
     * Returns the class named android.opengl.GLSurfaceView in the given class's chain, or null
     * when there is none; the callers' requireNonNull then throws.
     */
    public final Class<?> findGLSurfaceViewClass(Class<?> cls) {

        AlLog.e("[GT] floater now class: " + cls.getName());
        if ("android.opengl.GLSurfaceView".equals(cls.getName())) {
            return cls;
        }
        // Walk up the hierarchy; classes without a superclass are not checked.
        for (Class<?> next = cls; next.getSuperclass() != null; next = next.getSuperclass()) {
            if ("android.opengl.GLSurfaceView".equals(next.getName())) {
                return next;
            }
        }
        return null;
    }
}
