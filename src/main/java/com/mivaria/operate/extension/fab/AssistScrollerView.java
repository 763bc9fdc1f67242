/*
 * Hosts the floating ball as a view added directly to the WindowManager, and serves as the
 * EventSource that AssistScrollerProcessor and AssistScrollerRunnable drive. Touch events go to
 * the processor, which moves the ball through moveBy. setPosition stores a logical offset that may
 * sit up to half a ball past an edge while keeping the window's layoutParams fully on screen.
 * updateEdgeState turns the gap between the two into the mode, angle and progress drawn by the
 * base view. attach and detach add and remove the window on the main thread, and the position is
 * saved and restored as fractions of the usable screen size.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.List;

/**
 * 一个可以拖动的悬浮小球
 * 1.小球移动事件的处理，区分事件类型并响应相应事件
 * 2.小球在屏幕中的移动和贴边
 * 3.小球位置的保存和恢复
 *
 */
class AssistScrollerView extends AssistBallView implements AssistLifeCycleManger.OnScreenChangedObserver, EventSource {
    /**
     * Window add and remove calls are posted here so that they run on the main looper.
     */
    public final Handler mainHandler;
    /**
     * width和height
     */
    public int screenWidth, screenHeight;

    /**
     * 检测小球的手势和移动
     */
    public final AssistScrollerProcessor touchProcessor;

    /**
     * 关注小球的改变事件
     */
    public OnEventListener eventListener;

    /**
     * 小球左上角的偏移量
     */
    public int offsetX;
    public int offsetY;
    /**
     * 关于小球的参数
     */
    public final WindowManager.LayoutParams layoutParams;
    public final WindowManager windowManager;

    /**
     * 上一次提交给窗口的小球位置
     */
    public int lastLayoutX, lastLayoutY;
    /**
     * Set as soon as attach or detach posts its window call, not when that call runs; moveBy
     * checks it.
     */
    public boolean attached;

    public AssistScrollerView(Context context, Conf conf) {
        super(context, conf);
        // Created before layoutParams and the screen size are set; the processor's constructor
        // only reads the context from this view.
        touchProcessor = new AssistScrollerProcessor(this);
        layoutParams = LayoutParamUtils.createWindowLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> pair = LayoutParamUtils.getUsableScreenSize(context);
        screenWidth = pair.first;
        screenHeight = pair.second;
        attached = false;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setAlphaLevel(int level) {
        setAlpha(level);
    }

    @Override
    public void moveBy(int dXPosition, int dYPosition) {
        // Moves are dropped while the ball is not attached.
        if (!attached) {
            return;
        }

        offsetX += dXPosition;
        offsetY += dYPosition;
        // setPosition clamps both the offset and the window position, so the values passed on to
        // updateEdgeState are already limited.
        setPosition(offsetX, offsetY);
        // 将这些数据更新，并mode要转换为view的type
        touchProcessor.updateEdgeState(offsetX, offsetY);
        // The processor's edge state becomes the draw mode, and its angle and ratio show how far
        // the ball hangs past that edge.
        mode = touchProcessor.edgeState;
        setAngleAndProgress(touchProcessor.offset, touchProcessor.scrollRatio);

        // The window is only updated when the clamped position has changed. For example, while the
        // ball slides past the left edge layoutParams.x stays 0, so only the drawn angle changes.
        if (lastLayoutX != layoutParams.x || lastLayoutY != layoutParams.y) {
            lastLayoutX = layoutParams.x;
            lastLayoutY = layoutParams.y;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Throwable t) {
                AlLog.e(t, "this is a ball move exception: %s", t.getMessage());
            }
        }
    }

    // -------------------------------------------------------
    // -------------------touch event----------------------
    // -------------------------------------------------------

    @Override
    public void onDragStateChanged(Context context, boolean isDragging) {

    }

    @Override
    public void dismiss() {
        // Runs when a snap that followed a finger release ends: the listener is notified first,
        // then the rotation is reset.
        if (eventListener != null) {
            eventListener.onDismiss();
        }
        restoreDefaultRotation();
    }

    /**
     * 点击事件的处理
     */
    @Override
    public void notifyTap() {
        if (eventListener != null) {
            eventListener.onTap();
        }
    }

    // -------------------------------------------------------
    // ------------------监听事件的设置--------------------------
    // -------------------------------------------------------

    /**
     * 手指点击触发的事件，和贴边结束后触发的事件
     */
    public interface OnEventListener {
        void onTap();

        void onDismiss();
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    public void attach() {
        Activity activity = OperateProvider.getInstance().getActivity();
        // A second attach, or one without a valid activity, adds no window but still snaps to the
        // edge below.
        if (!attached && AlChecker.isActivityValid(activity)) {
            final WindowManager windowManagerAdapter = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // The add runs later on the main thread while attached is set at once, so moves made
            // before the window exists still update the offsets, and any updateViewLayout failure
            // is logged.
            mainHandler.post(() -> {
                try {
                    windowManager.addView(AssistScrollerView.this, layoutParams);
                    AlLog.v("[FAB] %s:%s, [%s, %s]", windowManager.hashCode(), windowManagerAdapter.hashCode(), layoutParams.x, layoutParams.y);
                } catch (Throwable t) {
                    AlLog.e(t, "this is a ball attach exception: %s", t.getMessage());
                }
            });

            attached = true;
        }

        // Called on every attach, so a restored position ends on an edge.
        touchProcessor.snapToEdge();
    }

    public void detach(boolean detachListener) {
        if (attached) {
            // Stops animations and any pending auto-hide before the window is removed.
            touchProcessor.cancel();
            // With detachListener false the listener is dropped; with true it is kept for a later
            // attach.
            if (!detachListener) {
                eventListener = null;
            }

            mainHandler.post(() -> {
                try {
                    // Skips removal when the view has no parent, for example when the posted add
                    // failed.
                    if (getParent() == null) {
                        return;
                    }
                    windowManager.removeViewImmediate(AssistScrollerView.this);
                } catch (Throwable t) {
                    AlLog.e(t, "this is a ball remove exception: %s", t.getMessage());
                }
            });

            attached = false;
        }
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 触摸消费事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchProcessor.handleTouch(event);
    }

    /**
     * 屏幕尺寸变化时的回调
     */
    @Override
    public void onScreenSizeChanged(int w, int h) {
        // Nothing to do when the ball is neither attached nor has a listener.
        if (!attached && eventListener == null) {
            return;
        }
        // 仅在宽高确实变化时处理
        if (w != screenWidth || h != screenHeight) {
                // The new size is only taken when the top running task's top activity has the same
                // class as the provider's current activity.
                ActivityManager manager = (ActivityManager) OperateProvider.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
                // getRunningTasks可能返回null或空列表
                if (tasks != null && tasks.size() > 0) {
                    ComponentName componentName = tasks.get(0).topActivity;
                    // 栈顶Activity为当前Activity时，更新尺寸
                    if (componentName != null && componentName.getClassName().equals(OperateProvider.getInstance().getActivity().getClass().getName())) {
                        screenWidth = w;
                        screenHeight = h;
                        // Snaps at once for the new size, and again 100 ms later on the current
                        // thread's looper.
                        touchProcessor.snapToEdge();
                        new Handler(Looper.myLooper()).postDelayed(() -> touchProcessor.snapToEdge(), 100);
                    }
                }
        }
    }

    // -------------------------------------------------------
    // -------------Listener提供给管理器监听view是否变化---------
    // -------------------------------------------------------
    /**
     * 设置小球的事件监听
     */
    public void setEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    // -------------------------------------------------------
    // -----------------恢复位置和保存位置-----------------------
    // -------------------------------------------------------

    public void snapToEdge() {
        touchProcessor.snapToEdge();
    }

    public void savePosition() {
        // Saves the clamped window position as fractions. For example, x 540 on width 1080 stores
        // 0.5, which maps to 960 on a later width of 1920.
        float percentX = layoutParams.x / (float) screenWidth;
        float percentY = layoutParams.y / (float) screenHeight;
        // Both values go into a preference named after this class, which restorePosition reads
        // back.
        SdkPreference.instance(this.getClass().getName())
                .putFloat("pctX", percentX)
                .apply();
        SdkPreference.instance(this.getClass().getName())
                .putFloat("pctY", percentY)
                .apply();
    }

    public void restorePosition() {
        // 使用百分比来代表小球的位置
        float percentX = SdkPreference.instance(this.getClass().getName())
                .getFloat("pctX", -1f);
        float percentY = SdkPreference.instance(this.getClass().getName())
                .getFloat("pctY", -1f);
        int dx = (int) (screenWidth * percentX);
        int dy = (int) (screenHeight * percentY);
        // -1 is the default for a missing key. The default position is used only when both
        // fractions are missing: in portrait, the left edge at (screenHeight - size)/7 plus 6 dp
        // (height 1920 and size 100 give 260 plus 6 dp); in landscape, the top edge at
        // (screenWidth - size)/7.
        if (percentX == -1f && percentY == -1f) {
            if (TheeOperate.getOptions().isPortrait()) {
                setPosition(0,(screenHeight - getSize()) / 7 + com.mivaria.operate.support.Res.dip2px(6.0F));
            } else {
                setPosition((screenWidth - getSize()) / 7, 0);
            }
        } else {
            // Otherwise the saved fractions are scaled by the current screen size.
            setPosition(dx, dy);
        }
    }

    /**
     * 同步设置layoutParams和小球偏移量
     * 矫正超过界限的情况
     */
    public final void setPosition(int x, int y) {
        // The offset and the window position both start equal to the request and are then clamped
        // differently.
        WindowManager.LayoutParams params = layoutParams;
        this.offsetX = x;
        params.x = x;
        this.offsetY = y;
        params.y = y;

        // For example, with size 100 and width 1080, x -80 sets layoutParams.x to 0 and offsetX to
        // -50, while x -30 sets layoutParams.x to 0 and keeps offsetX at -30. The window never
        // leaves the screen, but the offset may go half a ball past an edge, which updateEdgeState
        // reads as overshoot.
        int halfOfAssistBall = getSize() / 2;
        int fullOfAssistBall = getSize();
        // 负数时的防溢出处理，使其只能靠边，或者靠一半内陷
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - fullOfAssistBall) {
            layoutParams.x = screenWidth - fullOfAssistBall;
        }

        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - fullOfAssistBall) {
            layoutParams.y = screenHeight - fullOfAssistBall;
        }

        if (x < -halfOfAssistBall) {
            offsetX = -halfOfAssistBall;
        } else if (x > screenWidth - halfOfAssistBall) {
            offsetX = screenWidth - halfOfAssistBall;
        }

        // 负数时的防溢出处理，使其只能靠边，或者靠一半内陷
        if (y < -halfOfAssistBall) {
            offsetY = -halfOfAssistBall;
        } else if (y > screenHeight - halfOfAssistBall) {
            offsetY = screenHeight - halfOfAssistBall;
        }
    }
}
