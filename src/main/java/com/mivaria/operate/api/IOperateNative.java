package com.mivaria.operate.api;

/**
 * A native object offered to a web page: its name and one string call.
 */
public interface IOperateNative {
    /**
     * Name under which the object is offered to the page.
     */
    String name();

    String invoke(String params);
}
