/*
 * Keeps at most one pending TrackEvent per name, and the static methods lock the class around the
 * map.
 */
package com.mivaria.operate.support.track;

import java.util.HashMap;
import java.util.Map;

/**
 * 待发埋点事件表：一个流程中先登记事件（如来源），流程结束时取出补充属性后提交
 */
public class Tracker {
    public static final Map<String, TrackEvent> PENDING = new HashMap<>();

    /** 新建事件并登记为待发，替换同名的待发事件 */
    public static synchronized TrackEvent make(String name) {
        TrackEvent event = new TrackEvent(name);
        PENDING.put(name, event);
        return event;
    }

    /** 返回同名的待发事件，没有时新建并登记 */
    public static synchronized TrackEvent opt(String name) {
        TrackEvent event = PENDING.get(name);
        return event != null ? event : make(name);
    }

    /** 取出同名的待发事件（不再登记），没有时返回新事件 */
    public static synchronized TrackEvent take(String name) {
        TrackEvent event = PENDING.remove(name);
        // With nothing pending, take returns an unregistered event, so committing it leaves the
        // map unchanged.
        return event != null ? event : new TrackEvent(name);
    }

    static synchronized void remove(TrackEvent event) {
        // Compares by identity, so committing an event that make has since replaced leaves the
        // newer one pending.
        if (PENDING.get(event.name) == event) {
            PENDING.remove(event.name);
        }
    }
}
