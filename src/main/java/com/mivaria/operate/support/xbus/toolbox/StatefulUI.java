/*
 * Lets a UI element compete for one active slot among elements of the same owner class through its
 * XState. show() registers a subscriber on the state's tag and then activates the state. The
 * subscriber calls onActivityReady on STATE_ACTIVE, and calls dismiss() on STATE_DISMISSED, which
 * hands the slot to the next queued state.
 */
package com.mivaria.operate.support.xbus.toolbox;

import android.app.Activity;

import com.mivaria.operate.support.xbus.Subscriber;
import com.mivaria.operate.support.xbus.XBus;
import com.mivaria.operate.support.xbus.XEvent;

/**
 * 抽象的UI
 */
public abstract class StatefulUI {

    public final XState  state;
    public final Subscriber subscriber;

    /**
     *
     * @param pri 优先级， 优先级数字越大越优先
     */
    public StatefulUI(int acanId, int pri, final Activity activity) {
        this.state = new XState(getClass(), acanId, pri);
        this.subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent evt) {
                // what() carries the state value set just before posting; STATE_IDLE and any other
                // value are ignored.
                switch (evt.what()) {
                    case XState.STATE_ACTIVE:
                        onActivityReady(activity);
                        break;
                    case XState.STATE_DISMISSED:
                        dismiss();
                        break;
                }
            }
        };
    }

    public void discard() {
        XBus.singleton().unregister(subscriber);
        // Empties the queue shared by every instance of this owner class, not only this element.
        state.clearQueue();
    }

    public void dismiss() {
        XBus.singleton().unregister(subscriber);
        state.removeAndActivateNext();
    }

    public void show() {
        // Registered before activate so the subscriber is already listening if STATE_ACTIVE is
        // posted right away.
        XBus.singleton().register(state.tag, subscriber);
        state.activate();
    }

    /**
     * activity 所依附的Activity
     * @param activity
     */
    public abstract void onActivityReady(Activity activity);

}
