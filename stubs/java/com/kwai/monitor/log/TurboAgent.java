// Stand-in for the Kuaishou ad conversion SDK (com.kwai.monitor.log), an ad service: plain,
// called members only; it records the events it is given.
package com.kwai.monitor.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TurboAgent {

    public static volatile TurboConfig config;
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void init(TurboConfig turboConfig) {
        config = turboConfig;
    }

    public static void onRegister() {
        if (config != null) events.add("register");
    }

    public static void onPay(double amount) {
        if (config != null) events.add("pay:" + amount);
    }
}
