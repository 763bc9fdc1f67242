/*
 * Builds a dash-separated trace string for vending-app launches. It starts with "sdk" plus a
 * resource-formatted game key and config key, then takes plain segments or bracketed key=value
 * groups through chained appends. build() returns what has accumulated so far.
 */
package com.mivaria.operate.impl.vending.action;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import java.util.Map;

class ImplFromPathBuilder {

    public StringBuilder pathBuffer;

    public ImplFromPathBuilder() {
        pathBuffer = new StringBuilder();
        // The config key falls back to "" when getConfigModel() returns null, so the prefix is
        // still formatted without a config.
        pathBuffer.append("sdk").append(DLLRes.getString(Res.string("thee_ope_impl_action_game_key_name"), ImplOpeProvider.getInstance().getDeviceModel().gameKey, (ImplOpeProvider.getInstance().getConfigModel() != null ? ImplOpeProvider.getInstance().getConfigModel().info.key : "")));
    }

    /**
     * Entries are joined with "&" in the map's iteration order, and the flag keeps a separator off
     * the first one. For example, "pay" with {a=1, b=2} adds "-pay[a=1&b=2]", and an empty map
     * adds "-pay[]".
     */
    public ImplFromPathBuilder appendParams(String path, Map<String, String> params) {
        pathBuffer.append("-").append(path).append("[");
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                pathBuffer.append("&");
            }
            pathBuffer.append(entry.getKey()).append("=").append(entry.getValue());
        }
        pathBuffer.append("]");
        return this;
    }

    public ImplFromPathBuilder appendSegment(String segment) {
        pathBuffer.append("-").append(segment);
        return this;
    }

    /**
     * Adds a single pair, so ("shop", "id", "7") adds "-shop[id=7]".
     */
    public ImplFromPathBuilder appendParam(String segment, String key, String value) {
        pathBuffer.append("-").append(segment).append("[").append(key).append("=").append(value).append("]");
        return this;
    }

    public String build() {
        return pathBuffer.toString();
    }
}
