package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

/**
 * A stored runtime-log event; id is the row id (0 before it is stored).
 */
public class LogModel {
    private final long id;
    /**
     * Receipts use the same event type. IMLogger stores log events with the LOG kind.
     */
    private final PBThee.Event event;

    public LogModel(PBThee.Event event) {
        this(0, event);
    }

    public LogModel(long id, PBThee.Event event) {
        this.id = id;
        this.event = event;
    }

    public long getId() {
        return id;
    }

    public PBThee.Event getEvent() {
        return event;
    }
}
