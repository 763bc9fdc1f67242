// Stand-in for xUtils3 (org.xutils), which is not served by any registry: the members the app calls.
package org.xutils;

import android.app.Application;

/**
 * Holds the application and the debug switch for the library.
 */
public final class x {
    private x() {
    }

    public static class Ext {
        static Application app;
        static boolean debug;

        public static void init(Application application) {
            app = application;
        }

        public static void setDebug(boolean isDebug) {
            debug = isDebug;
        }
    }
}
