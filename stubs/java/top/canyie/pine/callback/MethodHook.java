// Stand-in for the Pine hook library's callback (top.canyie.pine.callback.MethodHook): called before and
// after a hooked method; both do nothing unless overridden.
package top.canyie.pine.callback;

import top.canyie.pine.Pine;

public abstract class MethodHook {
    public void beforeCall(Pine.CallFrame callFrame) throws Throwable { }

    public void afterCall(Pine.CallFrame callFrame) throws Throwable { }
}
