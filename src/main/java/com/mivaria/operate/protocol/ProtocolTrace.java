package com.mivaria.operate.protocol;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * Whether the user agreed to the SDK's protocol (kept in the SDK preferences), and the trace of
 * an agreement sent to the server ({@code gameAgreement-agree}: id, type "2" for the protocol
 * popup and "1" for an upgraded agreement, version).
 */
public class ProtocolTrace {

    public static final String KEY_AGREED = "KEY_PROTOCOL_AGREED";

    public static boolean isAgreed() {
        // Defaults to false until markAgreed; nothing here clears it.
        return SdkPreference.get(KEY_AGREED, false);
    }

    public static void markAgreed() {
        SdkPreference.set(KEY_AGREED, true);
    }

    public static void trace(String id, String type, String version) {
        // Adds id, type and version to the provider's common params.
        ChainedMap<String, String> params = OperateProvider.getInstance().getParams();
        params.put("id", id);
        params.put("type", type);
        params.put("version", version);
        // Sent with commit; the result is never checked and the agreed flag is not touched.
        Request.post().api(ApiProvider.buildApi("gameAgreement-agree")).body(params).commit();
    }
}
