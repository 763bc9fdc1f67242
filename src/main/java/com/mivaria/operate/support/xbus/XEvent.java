/*
 * Pairs a fixed tag, which XBus matches against registrations, with a mutable int payload that
 * defaults to 0 and has a chainable setter.
 */
package com.mivaria.operate.support.xbus;

/**
 * 总线事件：标签决定接收者，what 为事件内容
 */
public class XEvent {
    public final XEventTag tag;
    public int what;

    public XEvent(XEventTag tag) {
        this.tag = tag;
    }

    public int what() {
        return what;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    @Override
    public String toString() {
        return "XEvent{" + tag + ", what=" + what + '}';
    }
}
