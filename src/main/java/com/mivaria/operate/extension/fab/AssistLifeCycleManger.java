/*
 * Watches the activity that owns a floating ball and forwards events to a single
 * OnLifeCycleCallbacks. Content-view layout changes become screen-size updates, and
 * application-wide activity lifecycle events become tracking changes or a request to remove the
 * ball. register and unregister attach and detach the listeners, guarded by the registered flag so
 * repeated calls have no further effect.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * @Description:
 *
 * 监听当前Ball所属Activity的生命周期来同步监听
 * 布局大小变化
 * Activity的生命周期变化
 *
 */
class AssistLifeCycleManger implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {

    public final Activity activity;
    public final View contentView;
    public boolean registered;
    /**
     * Set by register and cleared by unregister. Every forwarding method checks it for null first.
     */
    public OnLifeCycleCallbacks callbacks;

    /**
     * 设置内容视图的布局变化监听
     */
    public AssistLifeCycleManger(Activity activity) {
        this.activity = activity;
        contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    /**
     * 注册 Activity 回调监听和 View 布局变化监听
     */
    public void register(OnLifeCycleCallbacks callbacks) {
        // A second register call keeps the first callbacks and adds no listeners.
        if (registered) {
            return;
        }
        this.callbacks = callbacks;
        registered = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * 取消注册，清理监听
     */
    public void unregister() {
        if (registered) {
            registered = false;
            callbacks = null;
            contentView.removeOnLayoutChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 布局发生变化时回调
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (callbacks != null && !activity.isFinishing()) {
            // Without a notch, the content view's own width and height are passed. With one, its
            // right and bottom edges are passed, which include the left and top offset: left 80
            // and right 2000 give 1920 or 2000 respectively.
            if (NotchScreenCompat.getNotchWidth() == 0) {
                callbacks.onScreenSizeChanged(right - left, bottom - top);
            } else {
                callbacks.onScreenSizeChanged(right, bottom);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * 当前 Activity 被销毁时，触发销毁事件并自动取消注册
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the owning activity's destruction counts. If the callback has already unregistered,
        // the following unregister does nothing.
        if (callbacks != null && activity == this.activity) {
            callbacks.onActivityGone(activity);
            unregister();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * 当前 Activity 被停止时，触发追踪变化事件
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (callbacks != null && activity == this.activity) {
            // A stop is reported with stopOrResume true, so the receiver may add the elapsed time
            // instead of resetting it.
            callbacks.onTrackingChanged(false,true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Reacts to any activity in the application resuming, not only the owning one. With no
        // logged-in user the ball is removed through onActivityGone; otherwise tracking restarts.
        if (callbacks != null) {
            //用户未登陆不显示fab
           if (!TheeOperate.isLogin()) {
               callbacks.onActivityGone(activity);
               return;
           }
            callbacks.onTrackingChanged(true,true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * @Description: Activity 生命周期接口
     */
    public interface OnLifeCycleCallbacks extends OnScreenChangedObserver {
        void onActivityGone(Activity activity);

        void onTrackingChanged(boolean active, boolean stopOrResume);
    }

    /**
     * @Description: 屏幕大小变化监听接口
     */
    public interface OnScreenChangedObserver {
        void onScreenSizeChanged(int screenWidth, int screenHeight);
    }
}
