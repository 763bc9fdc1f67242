// Stand-in for the ByteDance ad conversion SDK's OAID lookup (com.bytedance.ads.convert): plain.
// The lookup's result: a = the OAID.
package com.bytedance.ads.convert.flat.k;

public class d {
    public String a;
}
