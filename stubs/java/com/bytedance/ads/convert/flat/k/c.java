// Stand-in for the ByteDance ad conversion SDK's OAID lookup (com.bytedance.ads.convert): plain.
// The lookup's state: h = the last error.
package com.bytedance.ads.convert.flat.k;

public class c {
    public String h;
}
