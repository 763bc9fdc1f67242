/*
 * Reads the page's JSON pay request into public fields and copies each "params" value as a string.
 * If parsing throws, the fields keep what they had and parsed stays false, which validate reports
 * first. The order id read here is later replaced through setOrderId by the id the server hands
 * back for the placed order.
 */
package com.mivaria.operate.extension.platform;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pay request of the user centre page: {channel, type, order_id, params{...}}; params go to the
 * order placement as they are.
 */
public class PlatformOrder {
    public String channel = "";
    public String type = "";
    public String orderId = "";
    public final Map<String, String> params = new HashMap<>();
    /**
     * Set only after the whole request has been read without an exception.
     */
    public boolean parsed;

    public PlatformOrder(String json) {
        try {
            JSONObject o = new JSONObject(json);
            channel = o.optString("channel");
            type = o.optString("type");
            orderId = o.optString("order_id");
            JSONObject p = o.optJSONObject("params");
            if (p != null) {
                Iterator<String> keys = p.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString gives the string form of any value, so {"amount":6} is stored as
                    // "6".
                    params.put(key, p.optString(key));
                }
            }
            parsed = true;
        } catch (JSONException | NullPointerException ignored) {
        }
    }

    /**
     * @return 0 for a usable request, else the string resource of the fault
     */
    public int validate() {
        // Checked before the channel, so broken JSON is reported as such and not as a missing
        // channel.
        if (!parsed) {
            return Res.string("thee_ope_uc_pay_order_ext_response_illegal");
        }
        if (TextUtils.isEmpty(channel)) {
            return Res.string("thee_ope_pay_status_failed_details_no_channel");
        }
        // Callers treat 0 as "usable" and any other value as the string resource to show.
        return 0;
    }

    public String getChannel() {
        return channel;
    }

    public String getType() {
        return type;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "PlatformOrder{channel=" + channel + ", type=" + type + ", orderId=" + orderId + ", params=" + params + '}';
    }
}
