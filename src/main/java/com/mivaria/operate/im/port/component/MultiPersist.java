/*
 * Keeps one process-wide instance that hands out SimplePref stores, one per name, each backed by a
 * file whose name joins PREFIX, the instance's uniqueId and the requested name. fromParts derives
 * uniqueId from a product and paths and installs the result as the shared instance that
 * getInstance returns. The prefs map caches stores, so repeated getPref calls with one name return
 * the same object.
 */
package com.mivaria.operate.im.port.component;

import android.util.Base64;

import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

public final class MultiPersist {

    public static final String PREFIX = "multi_pref_select";
    public final String uniqueId;
    /**
     * Keyed by uniqueId and name joined with '_', and filled lazily by getPref.
     */
    public final Map<String, SimplePref> prefs;

    public MultiPersist(String uniqueId) {
        prefs = new HashMap<>();
        this.uniqueId = uniqueId;
    }

    public static class PlaceHolder {

        public static MultiPersist instance;

        public static MultiPersist getInstance() {
            return instance;
        }

        public static MultiPersist setInstance(MultiPersist multiPersist) {
            return instance = multiPersist;
        }
    }

    /**
     * Each call replaces the previously installed instance, along with its cached stores.
     */
    public static synchronized MultiPersist install(String uniqueId) {
        PlaceHolder.setInstance(new MultiPersist(uniqueId));
        return PlaceHolder.getInstance();
    }

    public SimplePref getPref(String name) {
        // Example: uniqueId "abc" and name "cfg" give key "abc_cfg" and store name
        // "multi_pref_select_abc_cfg"; SimplePref then adds its own prefix to the file name.
        String key = String.format("%s_%s", uniqueId, name);
        if (!prefs.containsKey(key)) {
            String prefName = String.format("%s_%s_%s", PREFIX, uniqueId, name);
            SimplePref pref = new SimplePref(prefName);
            prefs.put(key, pref);
        }
        return prefs.get(key);
    }

    public static MultiPersist fromParts(String product, String... paths) {
        StringBuilder builder = new StringBuilder();
        builder.append(product);
        for (String path : paths) {
            builder.append(path);
        }
        // The product and paths are concatenated with no separator before encoding, so ("ab", "c")
        // and ("a", "bc") yield the same id.
        String flagPrefix = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);
        // Standard Base64 output can contain '/', which cannot appear in a file name; replacing it
        // keeps the id usable in the store's file name.
        flagPrefix = flagPrefix.replace('/', '_');
        AlLog.v("[IMM] 111111 persist uniqueId: %s", flagPrefix);
        return MultiPersist.install(flagPrefix);
    }

    /**
     * Returns null until install or fromParts has run.
     */
    public static synchronized MultiPersist getInstance() throws NullPointerException {
        return PlaceHolder.getInstance();
    }
}
