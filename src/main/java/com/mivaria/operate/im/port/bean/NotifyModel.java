/*
 * Carries one message (id, type, sender, recipient, timestamp and raw body) as a Parcelable, so it
 * can cross processes through a Parcel. The parcel constructor must read the fields in the same
 * order and with the same types that writeToParcel writes them.
 */
package com.mivaria.operate.im.port.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One pushed or synced message as the service delivers it.
 */
public class NotifyModel implements Parcelable {
    private long id;
    private int type;
    private String from;
    private String to;
    private long timestamp;
    private byte[] body;

    public NotifyModel() {
    }

    protected NotifyModel(Parcel in) {
        // Order is long, int, string, string, long, byte array, the same as writeToParcel; moving
        // one field on either side scrambles every field after it.
        id = in.readLong();
        type = in.readInt();
        from = in.readString();
        to = in.readString();
        timestamp = in.readLong();
        // Pairs with writeByteArray; a null body written there comes back as null.
        body = in.createByteArray();
    }

    /**
     * The framework finds this public static field by the name CREATOR to rebuild instances.
     */
    public static final Creator<NotifyModel> CREATOR = new Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel in) {
            return new NotifyModel(in);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeLong(timestamp);
        dest.writeByteArray(body);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp field that getTimestamp returns.
     */
    public void setTime(long time) {
        this.timestamp = time;
    }

    public byte[] getBody() {
        // Returns the array itself, not a copy.
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
