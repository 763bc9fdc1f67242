package com.mivaria.operate.extension.fab;

import android.app.Activity;

/**
 * Entry of the floating ball: a builder bound to the game activity and the ball's click event.
 */
public class AssistBall {

    /**
     * The builder binds the ball to this game activity.
     */
    public static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        public final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Receives a tap on the ball.
     */
    public interface OnAssistBallEventListener {
        void onBallClick();
    }
}
