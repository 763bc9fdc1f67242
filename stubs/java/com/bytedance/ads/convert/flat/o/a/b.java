// Stand-in for the ByteDance ad conversion SDK's worker pool (com.bytedance.ads.convert): plain.
package com.bytedance.ads.convert.flat.o.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b {

    private static ExecutorService pool;

    public static synchronized ExecutorService b() {
        if (pool == null) {
            pool = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "bd-convert");
                t.setDaemon(true);
                return t;
            });
        }
        return pool;
    }
}
