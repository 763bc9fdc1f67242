/*
 * Animates the floating ball with an android.widget.Scroller. snapToEdge picks an edge from the
 * ball's position and slides the ball there; one second after that settling slide ends, hideToEdge
 * dims the ball and slides it half a ball further out. Each animation runs as this Runnable,
 * posted again through the EventSource on every frame, which applies the change in the scroller's
 * position through moveBy. The settling flag separates snap slides, whose end schedules the hide
 * and notifies OnScrollerListener, from hide slides, whose end does neither. stopScroll cancels
 * both the frame loop and a pending hide, and every new animation calls it first.
 */
package com.mivaria.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;

/**
 * 执行小球贴边和隐藏的滑动动画
 *
 */
class AssistScrollerRunnable implements Runnable {
    public static final int MIN_DURATION = 100;
    /**
     * 小球静止后隐藏到二分之一状态的延迟
     */
    public static final int HIDE_DELAY_MS = 1000;

    public final EventSource eventSource;
    public final Scroller scroller;
    public final OnScrollerListener listener;

    public int lastScrollX, lastScrollY;

    // 靠边方向：1左 2右 3上 4下
    public int edgeState = 1;

    public boolean active;
    public boolean settling;

    /**
     * 静止 HIDE_DELAY_MS MS后执行隐藏动画
     */
    public final Runnable autoHideTask = () -> hideToEdge();

    public AssistScrollerRunnable(EventSource eventSource, OnScrollerListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(eventSource.getContext(), new AccelerateDecelerateInterpolator());
        this.eventSource = eventSource;
    }

    /**
     * About 250 ms per 800 px, with a 100 ms floor. For example, 1600 px gives 500 ms, and 200 px
     * gives 62 ms, which is raised to 100.
     */
    public final int computeDuration(int distance) {
        return Math.max(((int) (Math.abs(distance) * 1f / 800 * 250)), MIN_DURATION);
    }


    /**
     * assistDia here is half the ball size, so offset plus assistDia is the ball centre and
     * assistDia*2 is its full size. Zones are tested in order: centre in the top sixth, then
     * centre in the bottom sixth (both only in portrait or without cloud play), then the left or
     * right half by offsetX.
     */
    public void snapToEdge() {
        // 自动吸附的效果，动画效果
        int assistDia = eventSource.getSize() / 2;
        // 以左上角为起点位移
        int offsetX = eventSource.getOffsetX();
        int offsetY = eventSource.getOffsetY();
        int screenWidth = eventSource.getScreenWidth();
        int screenHeight = eventSource.getScreenHeight();
        CloudClient cloudClient = OperateProvider.getInstance().getCloudProvider().getClient();
        boolean hasCloudGame = TheeOperate.getOptions().isPortrait() || !cloudClient.isCloudEnabled();
        // 从顶部或者底部靠边的情况
        if (offsetY + assistDia < screenHeight / 6 && hasCloudGame) {
            edgeState = 3;
            int disX;
            // disX pulls a ball that hangs past either side back onto the screen. For example,
            // width 1080, size 100 and offsetX 1010 give disX = 980-1010 = -30.
            if (offsetX < 0) {
                disX = -offsetX;
            } else if (offsetX > screenWidth - assistDia * 2) {

                disX = screenWidth - assistDia * 2 - offsetX;
            } else {
                disX = 0;
            }
            // 刘海居中且小球位于刘海范围内时，额外偏移刘海高度
            if (NotchScreenCompat.isNotchCentered() && TheeOperate.getOptions().isPortrait()&& NotchScreenCompat.getNotchWidth() > assistDia
                    && (((offsetX + assistDia < screenWidth / 2 + NotchScreenCompat.getNotchWidth() / 2) && (offsetX + assistDia > screenWidth / 2)) || ((offsetX + assistDia > screenWidth / 2 - NotchScreenCompat.getNotchWidth() / 2) &&  (offsetX + assistDia < screenWidth / 2)))){
                // When a centred notch is wider than half the ball and the ball centre lies within
                // half a notch width of the screen centre, the ball stops the notch height below
                // the top instead of at 0.
                startScrollAnimation(disX, -offsetY + NotchScreenCompat.getNotchHeight(), computeDuration(offsetY));
            } else {
                startScrollAnimation(disX, -offsetY, computeDuration(offsetY));
            }

        } else if (offsetY + assistDia > screenHeight * 5 / 6 && hasCloudGame) {
            edgeState = 4;
            int disX;
            if (offsetX < 0) {
                disX = -offsetX;
            } else if (offsetX > screenWidth - assistDia * 2) {
                disX = screenWidth - assistDia * 2 - offsetX;
            } else {
                disX = 0;
            }
            // Moves y to screenHeight minus the ball size. The duration is based on the distance
            // from the top of the ball to the bottom of the screen.
            startScrollAnimation(disX, screenHeight - assistDia * 2 - offsetY, computeDuration(screenHeight - offsetY));
        } else if (offsetX < screenWidth / 2) {
            edgeState = 1;
            // 刘海居中且小球位于刘海范围内时，额外偏移刘海高度
            if (NotchScreenCompat.isNotchCentered() && !TheeOperate.getOptions().isPortrait()  && NotchScreenCompat.getNotchWidth() > assistDia
                    && (((offsetY + assistDia < screenHeight / 2 + NotchScreenCompat.getNotchWidth() / 2)&& (offsetY + assistDia > screenHeight / 2)) || ( (offsetY + assistDia > screenHeight / 2 - NotchScreenCompat.getNotchWidth() / 2) &&  (offsetY + assistDia < screenHeight / 2)))){
                // In landscape the same notch test runs on the vertical centre, and the ball stops
                // the notch height to the right of the left edge.
                startScrollAnimation(-offsetX + NotchScreenCompat.getNotchHeight(), 0, computeDuration(offsetX));
            } else {
                startScrollAnimation(-offsetX, 0, computeDuration(offsetX));
            }
        } else {
            edgeState = 2;
            // Right edge: x ends at screenWidth minus the ball size.
            startScrollAnimation((screenWidth - assistDia * 2 - offsetX), 0, computeDuration(screenWidth - offsetX));
        }
    }

    public void stopScroll() {
        // Removing both this runnable and the hide task means no frame or hide left from an
        // earlier animation can run after a new one begins.
        eventSource.removeCallbacks(autoHideTask);
        scroller.forceFinished(true);
        eventSource.removeCallbacks(this);
    }

    public void deactivate() {
        stopScroll();
        eventSource.removeCallbacks(autoHideTask);
        active = false;
    }

    public final void scheduleAutoHide() {
        stopScroll();
        eventSource.postDelayed(autoHideTask, HIDE_DELAY_MS);
    }

    /**
     * 逐帧执行滑动，结束后安排自动隐藏
     */
    @Override
    public void run() {
        // 计算两次run_scroller运行之间移动的x,y距离
        if (scroller.computeScrollOffset()) {

            int nowX = scroller.getCurrX();
            int nowY = scroller.getCurrY();
            int offsetX = nowX - lastScrollX;
            int offsetY = nowY - lastScrollY;

            // 执行位移移动
            eventSource.moveBy(offsetX, offsetY);
            // Posts itself again for the next frame while the scroller still reports progress.
            eventSource.post(this);

            // Positions are measured from a (0,0) start, so keeping the last position turns each
            // frame into a delta for moveBy.
            lastScrollX = nowX;
            lastScrollY = nowY;

        } else {
            eventSource.removeCallbacks(this);
            // Only a settling slide chains on to the auto-hide and the listener; the hide slide
            // clears settling, so it does not loop.
            if (settling) {
                scheduleAutoHide();
                listener.onScrollFinished();
            }
        }
    }

    /**
     * @param dx 位移x距离
     * @param dy 位移y距离
     * @param duration 持续时间
     */
    public final void startScrollAnimation(int dx, int dy, int duration) {
        if (!active) {
            active = true;
        }
        stopScroll();
        // Starts at (0,0) so that getCurrX and getCurrY are displacements rather than screen
        // positions, which run adds to the ball's own offset.
        scroller.startScroll(0, 0, dx, dy, duration);
        eventSource.post(this);
        lastScrollX = 0;
        lastScrollY = 0;
        // Marks this as a settling slide; hideToEdge clears the flag right after starting its own
        // slide.
        settling = true;
    }

    public final void hideToEdge() {
        // Dims the ball to 178 of 255; the next touch DOWN restores 255.
        eventSource.setAlphaLevel(178);

        int assistDia = eventSource.getSize() / 2;
        // Uses the edgeState chosen by the last snapToEdge; a value outside 1 to 4 starts no
        // slide.
        switch (edgeState) {
            case 1:
                startScrollAnimation(-assistDia, 0, MIN_DURATION);
                break;
            case 2:
                startScrollAnimation(assistDia, 0, MIN_DURATION);
                break;
            case 3:
                startScrollAnimation(0, -assistDia, MIN_DURATION);
                break;
            case 4:
                startScrollAnimation(0, assistDia, MIN_DURATION);
                break;
        }

        // Cleared after the start so that the end of this slide neither schedules the hide again
        // nor calls onScrollFinished.
        settling = false;
    }

    public interface OnScrollerListener {
        void onScrollFinished();
    }
}
