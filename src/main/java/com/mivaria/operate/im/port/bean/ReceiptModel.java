package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

/**
 * A stored message receipt event; id is the row id (0 before it is stored).
 */
public class ReceiptModel {
    private final long id;
    private final PBThee.Event event;

    /**
     * IMLogger.logMessage builds these with the RECEIPT kind.
     */
    public ReceiptModel(PBThee.Event event) {
        this(0, event);
    }

    public ReceiptModel(long id, PBThee.Event event) {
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
