/*
 * Ties a floating assist ball to one activity. It owns the ball view and an AssistLifeCycleManger
 * that reports layout changes, resume, stop and destruction back into this class. show registers
 * for those events and attaches the view, dismiss undoes both, and hideBall and showBall toggle
 * visibility on the UI thread. It also times the ball session, writing the start time and
 * accumulated duration into EventId.EventAttribute.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.mivaria.operate.action.VendingDownloadController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;

class AssistBallProxy implements IProxy
        , AssistLifeCycleManger.OnLifeCycleCallbacks, AssistScrollerView.OnEventListener
{
    //FAB浮动窗口生命周期管理
    public AssistLifeCycleManger lifeCycleManager;
    //Activity, Ball所在的Activity
    public final Activity activity;
    //activityHash, 当前Ball所属Activity的HashCode
    public int activityHash;
    //AssistScrollerView, 测量封装好的Ball时的View实体
    public AssistScrollerView scrollerView;
    public long startTimeMillis;
    public long durationMillis;
    public AssistBall.OnAssistBallEventListener eventListener;
    /**
     * tracking gates the stop branch of onTrackingChanged. pendingResume decides whether a stop
     * adds the elapsed time or resets the duration.
     */
    public boolean tracking, pendingResume;

    /**
     * When the activity is not valid, lifeCycleManager and scrollerView stay null. dismiss,
     * hideBall, showBall and setIconBitmap check scrollerView for null.
     */
    public AssistBallProxy(AssistBall.Builder builder) {
        activity=builder.activity;
        if (AlChecker.isActivityValid(activity)) {
            lifeCycleManager =new AssistLifeCycleManger(activity);
            activityHash=activity.hashCode();
            scrollerView =AssistBallView
                    .newBuilder(activity)
                    .createScroller();
        }
    }

    @Override
    public void dismiss() {
        // Tracking is stopped first, so the duration is cleared before the view is detached.
        onTrackingChanged(false,false);
        if (scrollerView!=null) {
            scrollerView.detach(false);
            if (scrollerView.isAttached()) {
                scrollerView.savePosition();
            }
            lifeCycleManager.unregister();
        }
    }

    @Override
    public void show() {
        // Returns early when the view is already attached, so a repeated call neither registers
        // the lifecycle listener again nor attaches twice.
        if (scrollerView.isAttached()) {
            return;
        }
        scrollerView.restorePosition();
        lifeCycleManager.register(this);
        scrollerView.setEventListener(this);
        scrollerView.attach();
    }

    @Override
    public void onTap() {
        // Taps are ignored until a listener is set. A tap restarts the tracking start time before
        // the listener is notified.
        if (eventListener!=null) {
            onTrackingChanged(true,false);
            eventListener.onBallClick();
            VendingDownloadController.showInstallPromptIfReady(activity);
        }
    }

    @Override
    public void onDismiss() {
        scrollerView.savePosition();
    }

    public int getActivityHash() {
        return activityHash;
    }

    public void hideBall() {
        // Uses the activity that OperateProvider currently reports rather than the one this ball
        // was built for, and does nothing if either it or the view is null.
        final Activity activity = OperateProvider.getInstance().getActivity();
        if (scrollerView != null && activity != null) {
            activity.runOnUiThread(()-> {
                scrollerView.setVisibility(View.GONE);
                scrollerView.detach(true);
            });
        }
    }

    public boolean isScrolling() {
        return scrollerView.isAttached();
    }

    public void attachRedDot() {
        RedDotProvider.getInstance().startPolling(scrollerView);
    }

    public void showBall() {
        final Activity activity = OperateProvider.getInstance().getActivity();
        if (scrollerView != null && activity != null) {
            activity.runOnUiThread(()-> {
                scrollerView.setVisibility(View.VISIBLE);
                scrollerView.attach();
                scrollerView.snapToEdge();
            });
        }
    }

    public void enableTracking() {
        tracking=true;
    }

    @Override
    public void setEventListener(AssistBall.OnAssistBallEventListener eventListener) {
        this.eventListener=eventListener;
    }

    @Override
    public void onActivityGone(Activity activity) {
        dismiss();
    }

    @Override
    public void onTrackingChanged(boolean trackingEnable, boolean onResumeFlag) {
        // Example: start at 1000 ms, then a stop from onActivityStopped at 4000 ms with
        // pendingResume set adds 3000 to durationMillis and restarts the clock at 4000. Any other
        // stop resets the duration to zero and turns tracking off. Stops do nothing unless
        // tracking has been set by enableTracking.
        if (trackingEnable) {
            startTimeMillis = System.currentTimeMillis();
            EventId.EventAttribute.startTimeMillis=startTimeMillis;
        } else if (this.tracking) {
            long endTimeMillis = System.currentTimeMillis();
            if (onResumeFlag&&pendingResume) {
                durationMillis+=endTimeMillis-startTimeMillis;
                EventId.EventAttribute.durationMillis=durationMillis;
                startTimeMillis=System.currentTimeMillis();
                EventId.EventAttribute.startTimeMillis=startTimeMillis;
                pendingResume=false;
            } else {
                durationMillis=0L;
                EventId.EventAttribute.durationMillis=0L;
                tracking=false;
            }
        }
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        scrollerView.onScreenSizeChanged(width, height);
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        AssistBallView scroller = scrollerView;
        if (scroller != null) {
            scroller.setIcon(iconBitmap);
        }
    }
}
