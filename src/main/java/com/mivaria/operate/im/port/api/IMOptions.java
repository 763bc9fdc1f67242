/*
 * Mutable SDK options with chainable setters; debuggable starts false and env starts as Env.TEST
 * until it is set.
 */
package com.mivaria.operate.im.port.api;

public class IMOptions {
    public boolean debuggable = false;
    public Env env = Env.TEST;

    public IMOptions setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    public Env getEnv() {
        return env;
    }

    public IMOptions setEnv(Env env) {
        this.env = env;
        return this;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    @Override
    public String toString() {
        return "IMOptions{" +
                "debuggable=" + debuggable +
                ", env=" + env +
                '}';
    }
}
