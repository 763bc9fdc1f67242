// Stand-in for the ByteDance ad conversion SDK (com.bytedance.ads.convert), an ad service: plain,
// called members only; it keeps the config and records the events (ConvertReportHelper).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum BDConvert {
    INSTANCE;

    public volatile BDConvertConfig config;
    /** The OAID the SDK's own collection finds on this "device"; null: none. */
    public volatile String deviceOaid;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        this.config = config;
        if (config.autoSendLaunchEvent) {
            events.add("launch");
        }
    }
}
