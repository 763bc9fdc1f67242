/*
 * Turns raw touch events on the floating ball into taps, drags and edge snapping. handleTouch
 * passes every event to a GestureDetector. Its single-tap callback notifies the EventSource and
 * marks the gesture as a tap. Otherwise, moves beyond the touch slop shift the ball through
 * EventSource.moveBy, and a release starts a snap through AssistScrollerRunnable. moveBy calls
 * back into updateEdgeState to turn the current offset into an edge direction, an angle and a
 * ratio, and the end of a snap that followed a release triggers EventSource.dismiss through
 * onScrollFinished.
 */
package com.mivaria.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.provider.OperateProvider;

/**
 * 处理小球的触摸事件，并作出相应的动作
 */
class AssistScrollerProcessor implements AssistScrollerRunnable.OnScrollerListener {
    public final EventSource eventSource;
    public final AssistScrollerRunnable scroller;

    // 靠边方向：1左 2右 3上 4下
    public int edgeState = 1;
    // 越出边缘时的角度
    public int offset;
    // 移动比率
    public float scrollRatio;

    /**
     * 上一次拦截到的X,Y坐标
     */
    public int lastX, lastY;
    /**
     * 点击时触发DOWN的X,Y坐标，TAP事件会在DOWN-UP中间触发
     */
    public int downX, downY;

    /**
     * 单击事件有没有被处理
     */
    public boolean tapHandled;
    /**
     * 松手后是否在等待贴边动画结束
     */
    public boolean pendingSnap;

    /**
     * 开始拖动小球所需的最小移动距离
     */
    public static int touchSlop;

    public final GestureDetector gestureDetector;

    public AssistScrollerProcessor(EventSource eventSource) {
        this.eventSource = eventSource;
        // The scroller reports the end of each settling slide back to this object through
        // onScrollFinished.
        scroller = new AssistScrollerRunnable(eventSource, this);
        // The field is static, so each new processor overwrites the slop with the value for its
        // own context.
        touchSlop = ViewConfiguration.get(eventSource.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(eventSource.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // Runs on the UP of a tap. Setting tapHandled makes handleTouch return before its UP
            // branch, so a tap never starts a snap.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                eventSource.notifyTap();
                tapHandled = true;
                return true;
            }
        });
    }

    /**
     * 拖动到了允许范围之外
     * @return true if ball pass the valid distance
     */
    public final boolean isOutOfBounds() {
        int offsetX = eventSource.getOffsetX();
        int offsetY = eventSource.getOffsetY();

        // The allowed overshoot is half the ball size. For example, with size 100 and width 1080
        // the ball counts as out of bounds once offsetX drops below -50 or passes 1130.
        int offset = eventSource.getSize() / 2;

        return offsetX < -offset
                || offsetX > eventSource.getScreenWidth() + offset
                || offsetY < -offset
                || offsetY > eventSource.getScreenHeight() + offset;
    }

    public void snapToEdge() {
        scroller.snapToEdge();
    }

    public void cancel() {
        scroller.deactivate();
    }

    @Override
    public void onScrollFinished() {
        // Only a snap started while pendingSnap is set dismisses the ball, and ACTION_UP is what
        // sets it. Snaps started by attach or a size change leave it false.
        if (pendingSnap) {
            eventSource.dismiss();
            pendingSnap = false;
        }
    }

    /**
     * 更新图标的状态和位置
     */
    public void updateEdgeState(int offsetX, int offsetY) {
        int assistDia = eventSource.getSize();

        // Half the ball size; an overshoot of this many pixels past an edge gives a ratio of 1.
        float maxScrollRadius = assistDia >> 1;
        // Reset first, so a position away from every edge reports zero angle and ratio while
        // edgeState keeps its previous value.
        offset = 0;
        scrollRatio = 0f;
        CloudClient cloudClient = OperateProvider.getInstance().getCloudProvider().getClient();
        // Top and bottom states are only possible in portrait or when cloud play is off.
        boolean hasCloudGame = TheeOperate.getOptions().isPortrait() || !cloudClient.isCloudEnabled();
        if (offsetY <= 0 && hasCloudGame) {
            // top
            edgeState = 3;
            // For example, with size 100 and offsetY -25: offset = -25*180/50 = -90 and
            // scrollRatio = 0.5. The angle is 0 at the edge and reaches -180 at an overshoot of
            // half a ball.
            offset = (int) (offsetY * 180 / maxScrollRadius);
            scrollRatio = Math.abs(offset / 180f);
        } else if (offsetY >= eventSource.getScreenHeight() - assistDia && hasCloudGame) {
            // bottom
            edgeState = 4;
            // The bottom state keeps offset at 0. For example, height 1920, size 100 and offsetY
            // 1845 give a ratio of (1845-1920+100)/50 = 0.5.
            scrollRatio = (offsetY - eventSource.getScreenHeight() + assistDia) / maxScrollRadius;
        } else if (offsetX <= 0 && (cloudClient.isCloudEnabled() || (offsetY < eventSource.getScreenHeight() * 5 / 6))) {
            // to left but not in BOTTOM
            edgeState = 1;
            // For example, with size 100 and offsetX -25: offset = 25*90/50 = 45 and scrollRatio =
            // 0.5. The left state is skipped in the lowest sixth of the screen unless cloud play
            // is on.
            offset = (int) (-offsetX * 90 / maxScrollRadius);
            scrollRatio = Math.abs(offset / 90f);
        } else if (offsetX >= eventSource.getScreenWidth() - assistDia) {
            // to right
            edgeState = 2;
            offset = (int) ((offsetX - eventSource.getScreenWidth() - assistDia) * -90 / maxScrollRadius);
            scrollRatio = (offsetX - eventSource.getScreenWidth() + assistDia) / maxScrollRadius;
        }
    }

    /**
     * 处理小球的触摸事件，拖动时实时移动小球，松手后贴边
     */
    public boolean handleTouch(MotionEvent event) {
        // A new press stops any snap or pending auto-hide, records the start point used for both
        // the slop test and the deltas, and makes the ball opaque again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 在scroller未结束就重新触发DOWN事件，需要手动stop
            scroller.stopScroll();
            downX = lastX = (int) event.getRawX();
            downY = lastY= (int) event.getRawY();
            tapHandled = false;
            // 将透明度恢复为不透明
            eventSource.setAlphaLevel(255);
        }

        // 交给手势检测处理单击事件
        gestureDetector.onTouchEvent(event);
        // 单击已处理时不再处理拖动
        if (tapHandled) {
            // The tap's UP has been consumed, so neither a move nor a snap follows.
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                // Deltas are taken between consecutive events. lastX and lastY advance even while
                // the finger is still inside the slop, so movement within the slop is dropped
                // rather than applied later.
                int deltaX = x - lastX;
                int deltaY = y - lastY;

                lastX = x;
                lastY = y;

                // 往TOUCH_SLOP之外的区域移动
                int length = Math.max(Math.abs(x - downX), Math.abs(y - downY));
                // The slop test uses the larger axis distance from the press point. For example,
                // with slop 16, a finger 20 px right and 5 px down of DOWN moves the ball. No move
                // is applied while the ball is already out of bounds.
                if (length > touchSlop && !isOutOfBounds()) {
                    eventSource.moveBy(deltaX, deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Set before snapping so that the snap's onScrollFinished dismisses the ball.
                pendingSnap = true;
                eventSource.onDragStateChanged(eventSource.getContext(), false);
                snapToEdge();
                break;
            default:
                break;
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture after DOWN.
        return true;
    }
}
