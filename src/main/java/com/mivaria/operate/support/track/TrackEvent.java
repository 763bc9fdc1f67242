/*
 * Collects an event's properties in one JSONObject and reports them as text under the event's name
 * through EventReport. put chains and swallows JSON errors, and commit unregisters the event from
 * Tracker before each report.
 */
package com.mivaria.operate.support.track;

import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个埋点事件：名字加属性，{@link #commit()} 时上报并从 {@link Tracker} 的待发事件中移除
 */
public class TrackEvent {

    /** 以自身的值作为属性值的对象 */
    public interface Property {
        Object value();
    }

    public final String name;
    public final JSONObject properties = new JSONObject();

    public TrackEvent(String name) {
        this.name = name;
    }

    public TrackEvent put(String key, Object value) {
        try {
            // A Property is unwrapped once, here, so later changes to it are not seen. A
            // JSONException is logged and the key is left out.
            properties.put(key, value instanceof Property ? ((Property) value).value() : value);
        } catch (JSONException e) {
            AlLog.e(e, "track %s put %s", name, key);
        }
        return this;
    }

    /** 以当前属性上报；之后可继续修改属性再次上报 */
    public void commit() {
        Tracker.remove(this);
        EventReport.report(name, properties.toString());
    }

    @Override
    public String toString() {
        return "TrackEvent{" + name + ", " + properties + '}';
    }
}
