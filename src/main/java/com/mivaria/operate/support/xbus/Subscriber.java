/*
 * Callback that XBus invokes for each event posted under a registered tag.
 */
package com.mivaria.operate.support.xbus;

/**
 * 总线事件的接收者
 */
public abstract class Subscriber {
    public abstract void onEvent(XEvent event);
}
