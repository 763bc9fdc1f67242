/*
 * Decides which of several UI elements of one owner class is active, using one static
 * PriorityQueue per class name. activate() queues a state. If the state is first, or outranks the
 * current head, it posts STATE_ACTIVE for the state and STATE_DISMISSED for the displaced head.
 * removeAndActivateNext() pops the head and posts STATE_ACTIVE for the new head. Events travel
 * through XBus under the state's tag, so only subscribers registered on that tag receive them.
 */
package com.mivaria.operate.support.xbus.toolbox;

import com.mivaria.operate.support.xbus.XBus;
import com.mivaria.operate.support.xbus.XEvent;
import com.mivaria.operate.support.xbus.XEventTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * XState 认为自己是state的一部分
 */
public class XState implements Comparable<XState> {
    /**
     * Keyed by owner class name and created on first construction, so instances of one class share
     * a queue and different classes never compete.
     */
    public static final Map<String, Queue<XState>> QUEUES      = new HashMap<>();
    public final        int                        priority;
    public static final int                        STATE_IDLE      = 0;
    public static final int                        STATE_ACTIVE    = 1;
    public static final int                        STATE_DISMISSED = 2;
    public final        XEventTag                  tag;
    public final        Class<? extends StatefulUI>          ownerClass;
    public int  state = STATE_IDLE;
    public  long lastUpdateTime;

    public XState(Class<? extends StatefulUI> ownerClazz, int tagId, int pri) {
        tag = new XEventTag(ownerClazz, tagId);
        ownerClass = ownerClazz;
        this.priority = pri;
        String className = ownerClazz.getName();
        if (!QUEUES.containsKey(className)) {
            QUEUES.put(className, new PriorityQueue<XState>());
        }
    }

    public static class Evt extends XEvent {

        public Evt(XEventTag tag) {
            super(tag);
        }
    }

    public void clearQueue() {
        Collection queue = queueForClass();
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    /**
     * 让UI元素进入激活状态
     */
    public void activate() {
        state = STATE_IDLE;
        // Stamped before offering because compareTo uses it to order equal priorities.
        lastUpdateTime = System.currentTimeMillis();
        Queue<XState> queue = queueForClass();
        XState head;
        if (queue.isEmpty()) {
            queue.offer(this);
            postActive();
      /* Queue is not empty,
       * but the queued UI will not be active
       * unless it's priority is higher than
       * the currently active UI.
       */
        } else {
            head = queue.peek();
            // A state whose id equals the head's id is neither queued again nor reactivated.
            if (head != null && id() != head.id()) {
                // Strictly greater only; an equal or lower priority just joins the queue.
                if (priority > head.priority) {
                    // The displaced head leaves the queue for good rather than waiting to return.
                    head = queue.poll();
                    if (head != null) {
                        head.postDismissed();
                    }

                    queue.offer(this);
                    postActive();

                } else {
                    queue.offer(this);
                }
            }
        }
    }

    public final void postActive() {
        // state is set before buildEvent because the event's what() is copied from it.
        state = STATE_ACTIVE;
        XEvent active = buildEvent();
        XBus.singleton().post(active);
    }

    public final void postDismissed() {
        state = STATE_DISMISSED;
        XEvent dismissed = buildEvent();
        XBus.singleton().post(dismissed);
    }

    /**
     * 让UI元素注销自己，并拉升下一个
     */
    public void removeAndActivateNext() {
        XState head;
        Queue<XState> queue = queueForClass();
        if (!queue.isEmpty()) {
            head = queue.peek();
            if (head != null) {
                // Only the head can leave this way; a state waiting deeper in the queue stays
                // queued.
                if (head.id() == id()) {
                    head = queue.poll();
                    if (head != null) {
                        head = queue.peek();
                        if (head != null) {
                            head.postActive();
                        }
                    }
                }
            }
        }
    }

    public final Queue<XState> queueForClass() {
        String clsName = ownerClass.getName();
        return QUEUES.get(clsName);
    }

    public final XEvent buildEvent() {
        XEvent evt = new Evt(tag);
        evt.what(state);
        return evt;
    }

    public int id() {
        return tag.id();
    }

    @Override
    public int compareTo(XState ano) {
        // Reversed subtraction puts higher priority first: with this=5 and ano=3, 3-5 gives -2, so
        // this sorts ahead.
        int result = ano.priority - priority;
        if (result != 0) {
            return result;
        }
        // Equal priorities fall back to lastUpdateTime, earliest first: with this=1000 and
        // ano=2000, -compare(2000,1000) gives -1.
        return -Long.compare(ano.lastUpdateTime, lastUpdateTime);
    }
}
