package com.mivaria.operate.im.port.bean;

import android.os.Parcelable;

/**
 * A result handed to the app, filled from the parcelable model the service delivers.
 */
public interface IResult {
    /**
     * The argument is the parcelable model the service delivered, read into this result.
     */
    void readFrom(Parcelable parcelable);
}
