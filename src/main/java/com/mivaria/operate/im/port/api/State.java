package com.mivaria.operate.im.port.api;

/**
 * State of the IM socket session.
 */
public enum State {
    /**
     * There is no in-between state: a session is either ONLINE or OFFLINE.
     */
    ONLINE, OFFLINE
}
