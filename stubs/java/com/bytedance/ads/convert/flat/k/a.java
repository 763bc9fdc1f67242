// Stand-in for the ByteDance ad conversion SDK's OAID lookup (com.bytedance.ads.convert): plain.
// The lookup itself: answers the OAID of this "device" (BDConvert.INSTANCE.deviceOaid), none unless
// set.
package com.bytedance.ads.convert.flat.k;

import com.bytedance.ads.convert.BDConvert;

import java.util.concurrent.Callable;

public class a implements Callable<d> {

    public final b task;

    public a(b task) {
        this.task = task;
    }

    @Override
    public d call() {
        String oaid = BDConvert.INSTANCE.deviceOaid;
        if (oaid == null) {
            return null;
        }
        d result = new d();
        result.a = oaid;
        return result;
    }
}
