package com.mivaria.operate.main;

import com.mivaria.operate.support.xbus.XEvent;
import com.mivaria.operate.support.xbus.XEventTag;

/**
 * Events the SDK posts on the XBus for anyone listening: 1 = how the device ids were resolved
 * (data: whether an OAID was found), 2 = running in a cloud container (data: model and key).
 */
public class PublicEvent extends XEvent {

    public static final int EVENT_DEV_STRATEGY = 1;

    public Object data;

    public PublicEvent(int what) {
        // The tag pairs this class with what, so listeners match on both.
        super(new XEventTag(PublicEvent.class, what));
    }

    public static PublicEvent obtain(int what) {
        // Always a new instance; nothing is pooled.
        return new PublicEvent(what);
    }

    public PublicEvent data(Object data) {
        this.data = data;
        return this;
    }
}
