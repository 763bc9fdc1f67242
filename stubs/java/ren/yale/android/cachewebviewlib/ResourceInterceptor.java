// Stand-in for CacheWebView (ren.yale.android.cachewebviewlib), which is not served by any registry: the members the app calls, a small working cache.
package ren.yale.android.cachewebviewlib;

/**
 * Decides whether a URL goes through the cache.
 */
public interface ResourceInterceptor {
    boolean interceptor(String url);
}
