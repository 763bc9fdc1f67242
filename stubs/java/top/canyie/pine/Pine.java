// Stand-in for the Pine ART method-hook library (top.canyie.pine), which needs the device's runtime and
// its native library. Plain: it records each hook asked for and installs nothing (the JVM has no ART to patch).
package top.canyie.pine;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;

import top.canyie.pine.callback.MethodHook;

public final class Pine {
    /** The hooks asked for, in order: {member, callback}. */
    public static final List<Object[]> hooks = new ArrayList<>();

    private Pine() { }

    /**
     * This stub always returns null, unlike Pine, which returns an Unhook handle.
     */
    public static Object hook(Member method, MethodHook callback) {
        synchronized (hooks) {
            hooks.add(new Object[]{method, callback});
        }
        return null;
    }

    /** The call of a hooked method as the callbacks see it. */
    public static class CallFrame {
        public final Member method;
        public Object thisObject;
        public Object[] args;

        public CallFrame(Member method, Object thisObject, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }
    }
}
