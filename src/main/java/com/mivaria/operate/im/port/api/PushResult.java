/*
 * A pushed message filled from a NotifyModel parcelable by readFrom. The model's numeric type code
 * becomes a PushType through toTypeName. The body is kept as raw bytes; getBodyJson returns it as
 * compact JSON, or "{}" when it does not parse.
 */
package com.mivaria.operate.im.port.api;

import android.os.Parcelable;

import com.mivaria.operate.im.port.bean.IResult;
import com.mivaria.operate.im.port.bean.NotifyModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResult implements IResult {
    public long id;
    public long timestamp;
    public String from;
    public String to;
    public PushType type;
    public byte[] body;

    public enum PushType {
        UNKNOWN, PRIVATE, GROUP, BROADCAST
    }

    public byte[] getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTo() {
        return to;
    }

    public PushType getType() {
        return type;
    }

    public String getBodyJson() {
        try {
            // Decodes the bytes with the platform default charset and re-serializes them, so a
            // body of { "a" : 1 } comes back as {"a":1}.
            return new JSONObject(new String(body)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public String toString() {
        return "PushResult{" +
                "id=" + id +
                ", timestamp=" + timestamp +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", type=" + type +
                ", body=" + new String(body) +
                '}';
    }

    @Override
    public void readFrom(Parcelable parcelable) {
        // The cast throws ClassCastException for any parcelable that is not a NotifyModel.
        NotifyModel model = (NotifyModel) parcelable;
        this.id = model.getId();
        this.timestamp = model.getTimestamp();
        this.from = model.getFrom();
        this.to = model.getTo();
        // toTypeName returns only names of PushType constants, so valueOf always finds a match.
        this.type = PushType.valueOf(toTypeName(model.getType()));
        this.body = model.getBody();
    }

    /**
     * Maps 1, 2 and 3 to PRIVATE, GROUP and BROADCAST; any other code, such as 0 or 7, falls to
     * UNKNOWN.
     */
    public static String toTypeName(int type) {
        switch (type) {
            case 1:
                return "PRIVATE";
            case 2:
                return "GROUP";
            case 3:
                return "BROADCAST";

            default:
            case 0:
                return "UNKNOWN";

        }
    }

}
