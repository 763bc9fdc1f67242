package com.mivaria.operate.cloud;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Extras of a call to the vending app's route action ("com.ssbq.vending.action.ROUTE"): the route,
 * its params and the trace of where the call comes from. build() gives the extras as a Bundle;
 * packageName(..) goes on to a ready Intent.
 */
public class CloudCallParams {
    public static final String ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String PACKAGE = "com.ssbq.vending";
    public static final String KEY_ROUTE = "route";
    public static final String KEY_FROM_PATH = "intent_external_trace";

    /**
     * One Bundle holds everything. build() returns this same instance, so later put calls still
     * change what it returned.
     */
    public final Bundle extras = new Bundle();

    public CloudCallParams(String route) {
        extras.putString(KEY_ROUTE, route);
    }

    public CloudCallParams put(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public CloudCallParams put(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    /**
     * A null map is ignored. A key already present, "route" included, is overwritten.
     */
    public CloudCallParams putAll(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public CloudCallParams setFromPath(String fromPath) {
        return put(KEY_FROM_PATH, fromPath);
    }

    /**
     * Same as setFromPath.
     */
    public CloudCallParams fromPath(String fromPath) {
        return setFromPath(fromPath);
    }

    public Bundle build() {
        return extras;
    }

    public IntentBuilder packageName(String pkg) {
        return new IntentBuilder(pkg);
    }

    /**
     * Intent of a call that needs no result: the route's target package and version travel as
     * extras.
     */
    public class IntentBuilder {
        /**
         * Writes into the outer extras. "package" and "version" are extras only; the intent itself
         * always targets PACKAGE.
         */
        public IntentBuilder(String pkg) {
            extras.putString("package", pkg);
        }

        public IntentBuilder version(String version) {
            extras.putString("version", version);
            return this;
        }

        public IntentBuilder extras(Map<String, String> extra) {
            putAll(extra);
            return this;
        }

        public Intent build() {
            return new Intent(ACTION).setPackage(PACKAGE).putExtras(extras);
        }
    }
}
