// Stand-in for the Pine hook library's settings (top.canyie.pine.PineConfig): plain flags.
package top.canyie.pine;

public final class PineConfig {
    public static boolean debug;
    public static boolean debuggable;

    private PineConfig() { }
}
