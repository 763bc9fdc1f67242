// Stand-in for the ByteDance ad conversion SDK's OAID lookup (com.bytedance.ads.convert): plain.
// A lookup task: e = submitted once, f = the pending lookup, g = a finished state (none here).
package com.bytedance.ads.convert.flat.k;

import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class b {

    public static class a {
        public final Context context;

        public a(Context context) {
            this.context = context;
        }
    }

    public final a a;
    public final AtomicBoolean e = new AtomicBoolean(false);
    public Future<d> f;
    public c g;

    public b(a params) {
        this.a = params;
    }
}
