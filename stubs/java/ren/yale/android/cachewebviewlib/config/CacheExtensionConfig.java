// Stand-in for CacheWebView (ren.yale.android.cachewebviewlib), which is not served by any registry: the members the app calls, a small working cache.
package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file extensions whose resources are cached.
 */
public class CacheExtensionConfig {
    /**
     * Starts empty, so nothing is cached until addExtension; CacheWebView's own config has default
     * static extensions.
     */
    private final Set<String> extensions = new HashSet<>();

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(extension.toLowerCase(Locale.ROOT));
        return this;
    }

    /**
     * Whether the URL's path ends in one of the extensions.
     */
    public boolean canCache(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return false;
        }
        return extensions.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
