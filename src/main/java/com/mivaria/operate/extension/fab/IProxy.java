package com.mivaria.operate.extension.fab;

/**
 * A floating ball shown for one activity.
 */
interface IProxy {
    void show();

    void dismiss();

    /**
     * The listener receives the ball's click event.
     */
    void setEventListener(AssistBall.OnAssistBallEventListener eventListener);
}
