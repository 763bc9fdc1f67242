/*
 * Delivers each XEvent to every Subscriber registered under an equal XEventTag, always on the main
 * thread. register and unregister edit the per-tag lists under the instance lock. dispatch copies
 * a list under that lock and calls onEvent outside it, in registration order.
 */
package com.mivaria.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内事件总线：按标签登记接收者，事件在主线程送达登记了该标签的接收者
 */
public class XBus {
    private static final XBus INSTANCE = new XBus();

    public final Map<XEventTag, List<Subscriber>> subscribers = new ConcurrentHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static XBus singleton() {
        return INSTANCE;
    }

    public synchronized void register(XEventTag tag, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(tag, list);
        }
        // Duplicates under one tag are ignored, so a subscriber gets each event once.
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public synchronized void unregister(Subscriber subscriber) {
        Iterator<Map.Entry<XEventTag, List<Subscriber>>> it = subscribers.entrySet().iterator();
        while (it.hasNext()) {
            List<Subscriber> list = it.next().getValue();
            list.remove(subscriber);
            // Emptied tags are dropped, and dispatch then returns early for them.
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }

    /** 在主线程调用时立即送达，否则投递到主线程 */
    public void post(final XEvent event) {
        // The check compares loopers, so a background thread with its own Looper still goes
        // through the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
        } else {
            mainHandler.post(() -> dispatch(event));
        }
    }

    private void dispatch(XEvent event) {
        List<Subscriber> targets;
        synchronized (this) {
            List<Subscriber> list = subscribers.get(event.tag);
            if (list == null) {
                return;
            }
            // The copy lets onEvent register or unregister without disturbing this loop. Such
            // changes apply from the next event.
            targets = new ArrayList<>(list);
        }
        for (Subscriber s : targets) {
            s.onEvent(event);
        }
    }
}
