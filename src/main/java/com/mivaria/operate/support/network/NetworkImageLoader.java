/*
 * Wraps Volley's ImageLoader in a fluent builder whose settings (URL, default and error images,
 * extra headers, transformers) are stored as fields on the loader object itself. The cache mode
 * chosen at creation picks the in-memory cache: either an 8 MB LRU or one that keeps nothing. The
 * same mode later decides whether Volley's response cache is used. into() and get() start a load
 * through Volley, which calls makeImageRequest on a cache miss. That method attaches the stored
 * headers and reports HTTP failures to NetworkContext.recovery(). Settings stay on the instance
 * until they are overwritten, so a reused loader carries earlier values into later loads.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.Map;

/**
 * 图片加载器
 * 容易操作的图片加载工具，不必每次都需要继承 {@link ImageLoader}
 * <h3>示例</h3><pre>
 * // 简单使用
 * NetworkImageLoader.defaultLoader() // 使用默认的内存缓存加载
 *      .defaultImageResId(R.drawable.base_ic_default)
 *      .url("http://image.file")
 *      .into(imageView);
 *
 * // 获取新的图片加载器，或使用不同的缓存策略
 * NetworkImageLoader loader = NetworkImageLoader.newInstance(NetworkImageLoader.NoCache);
 * loader.defaultImageResId(R.drawable.base_ic_default)
 *      .errorImageResId(R.drawable.base_ic_default)
 *      .url("http://image.file")
 *      .transformer(transformer)
 *      .into(imageView);</pre>
 * <p/>
 */
public class NetworkImageLoader extends ImageLoader {

    /**
     * 图片加载使用不缓存策略，即每次都从网络获取，不做任何缓存
     */
    public static final int NoCache = 0;
    /**
     * 图片加载使用磁盘缓存策略，即把图片加载到磁盘中
     */
    public static final int DiskCache = 1;
    /**
     * 图片加载使用内存缓存策略，即把图片加载到内存中
     */
    public static final int MemoryCache = 2;
    /**
     * 图片加载使用双缓存策略，即分别使用磁盘缓存和内存缓存两种
     */
    public static final int DoubleCache = 3;

    /**
     * Read each time a request built by this loader asks for its headers, so entries added later
     * reach requests that have not yet been sent.
     */
    public Map<String, String> mExtraHeaders;
    public int mDefaultImageResId;
    public int mErrorImageResId;
    public Transformer[] mTransformers;
    /**
     * Holds the constant passed to newInstance; only DiskCache and DoubleCache turn on Volley's
     * response cache.
     */
    public int mCacheMode;
    public String mUrl;

    /**
     * 获取缺省的图片加载器，内部使用内存缓存策略
     */
    public static NetworkImageLoader defaultLoader() {
        // Creates the shared loader on the first call with MemoryCache. Later calls return that
        // same object, including whatever URL, images and headers earlier callers set on it.
        if (mDef == null)
            mDef = newInstance(MemoryCache);
        return mDef;
    }
    public static NetworkImageLoader mDef;

    /**
     * 获取新的图片加载器
     * @param cacheMode 图片加载的缓存策略：
     *                  {@link #NoCache,} {@link #DiskCache,} {@link #MemoryCache} 和 {@link #DoubleCache}
     * @return 图片加载器对象
     */
    public static NetworkImageLoader newInstance(int cacheMode) {
        NetworkImageLoader.ImageCache ic = null;
        // NoCache and DiskCache get the memory cache that stores nothing. MemoryCache, DoubleCache
        // and any other value get the LRU cache. For example, newInstance(7) caches in memory, but
        // mode 7 leaves Volley's response cache off.
        switch (cacheMode) {
            case NoCache:
            case DiskCache:
                ic = new NoCache();
                break;
            case MemoryCache:
            case DoubleCache:
                ic = new MemoryCache();
                break;
            default:
                ic = new MemoryCache();
                break;
        }
        // NetworkContext.requestQueue is read here, so it must already be set when a loader is
        // created.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkContext.requestQueue, ic);
        loader.mCacheMode = cacheMode;
        return loader;
    }

    public NetworkImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * 设置图片加载未完成之前显示的图片
     * @param defaultImage 资源ID
     * @return this
     */
    public NetworkImageLoader defaultImageResId(int defaultImage) {
        mDefaultImageResId = defaultImage;
        return this;
    }

    /**
     * 设置图片请求出错后，显示的错误图片
     * @param errorImage 资源ID
     * @return this
     */
    public NetworkImageLoader errorImageResId(int errorImage) {
        mErrorImageResId = errorImage;
        return this;
    }

    /**
     * 指定特定的 URL 地址
     * @param url 图片地址
     * @return this
     */
    public NetworkImageLoader url(String url) {
        // The address is looked up here and again in into() and get(), so a URL set before a
        // recovery change is still re-mapped at load time.
        mUrl = NetworkContext.recovery().lookup(url);
        return this;
    }

    /**
     * 设置图片请求过程中需要自定义的headers
     * @param field key
     * @param value value
     * @return this
     */
    public NetworkImageLoader extraHeaders(String field, String value) {
        // Headers accumulate across calls and a repeated field replaces its old value; the loader
        // never clears them.
        if (mExtraHeaders == null)
            mExtraHeaders = new java.util.HashMap<String, String>();
        mExtraHeaders.put(field, value);
        return this;
    }

    /**
     * 指定特定的图片转换器
     * @param t 图片转换器
     * @return this
     */
    public NetworkImageLoader transformer(Transformer... t) {
        // Replaces any earlier transformers; a call with no arguments stores an empty array.
        mTransformers = t;
        return this;
    }

    /**
     * 指定视图加载图片
     * @param view 视图
     */
    public void into(NetworkImageView view) {
        // Zero means not set, so the view keeps its own default or error image.
        if (mDefaultImageResId != 0)
            view.setDefaultImageResId(mDefaultImageResId);
        if (mErrorImageResId != 0)
            view.setErrorImageResId(mErrorImageResId);
        // Passing this loader makes the view's load go through makeImageRequest below, with the
        // stored transformers applied by the view.
        view.setImageUrl(NetworkContext.recovery().lookup(mUrl), this, mTransformers);
    }

    /**
     * 指定回调监听获取URL地址对应的图片
     * @param l 图片加载过程监听回调
     */
    public void get(final AlListener<Bitmap> l) {
        get(NetworkContext.recovery().lookup(mUrl), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // A successful response with a null bitmap is reported as failure code 3. Volley
                // also calls this once at once with a null bitmap when the image is not cached;
                // that immediate call is skipped so the listener only sees the real result.
                Bitmap b = response.getBitmap();
                if (isImmediate && b == null)
                    return;
                if (b != null)
                    l.onFinished(new AlResult<Bitmap>(AlResult.OK, b));
                else
                    l.onFinished(new AlResult<Bitmap>(3, false, "request url success, but no bitmap"));
            }

            // A Volley failure becomes an AlResult through VolleyModelRequest.fromError, so image
            // errors carry the same codes as model requests.
            public void onErrorResponse(VolleyError error) {
                l.onFinished(new AlResult<Bitmap>(VolleyModelRequest.fromError(error)));
            }
        });
    }

    /**
     * Volley calls this only when its memory cache misses. cacheKey is the key Volley built for
     * this URL and size, and completing it resolves every listener waiting on the same key.
     */
    @Override
    public com.android.volley.Request<Bitmap> makeImageRequest(
            final String url,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            final String cacheKey) {

        com.android.volley.Response.Listener<Bitmap> l = new com.android.volley.Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                notifySuccess(NetworkImageLoader.this, cacheKey, response);
            }
        };
        com.android.volley.Response.ErrorListener e = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyError(NetworkImageLoader.this, cacheKey, error);
                // Failures without an HTTP response, such as no connection, are reported to
                // recovery as status 400.
                if (error.networkResponse != null)
                    NetworkContext.recovery().reportHttp(url, error.networkResponse.statusCode);
                else
                    NetworkContext.recovery().reportHttp(url, 400);
            }
        };

        com.android.volley.Request<Bitmap> r = new ImageRequest(url, l, maxWidth, maxHeight, scaleType,
                Bitmap.Config.ARGB_8888, e) {
            @Override
            public Map<String, String> getHeaders() {
                // A new map is built per call from the loader's current headers, so the request
                // gets a snapshot and not the loader's own map.
                Map<String, String> hs = new java.util.HashMap<String, String>();
                if (mExtraHeaders != null)
                    hs.putAll(mExtraHeaders);
                return hs;
            }

            @Override
            public void deliverResponse(Bitmap response) {
                // Anything thrown while the success listener chain runs is re-delivered as a
                // VolleyError, so waiting listeners still finish on the error path.
                try {
                    super.deliverResponse(response);
                }
                catch (Throwable t) {
                    super.deliverError(new VolleyError(t));
                }
            }
        };
        r.setShouldCache(mCacheMode == DiskCache || mCacheMode == DoubleCache);
        return r;
    }

    public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes; because sizeOf counts bytes, entries are evicted once
         * the bitmaps together exceed this.
         */
        public static final int MAX_SIZE_BYTES = 8 * 1024 * 1024; // 8M

        public MemoryCache() {
            super(MAX_SIZE_BYTES);
        }

        @Override
        public int sizeOf(String key, Bitmap bitmap) {
            // Counts bitmap memory in bytes. For example, a 100 × 100 ARGB_8888 bitmap has 400 row
            // bytes, and 400 × 100 = 40,000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return this.get(url);
        }

        public void putBitmap(String url, Bitmap bitmap) {
            this.put(url, bitmap);
        }
    }

    /**
     * getBitmap always misses and putBitmap discards, so every load goes to the request queue.
     */
    public static class NoCache implements ImageCache {
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    }

    /**
     * Narrower cache type accepted by newInstance; both nested caches implement it and still
     * satisfy Volley's ImageCache.
     */
    public interface ImageCache extends ImageLoader.ImageCache {
    }

    /**
     * Forwards to Volley's onGetImageSuccess, which puts the bitmap into the memory cache and
     * delivers it to every batched listener for that key.
     */
    public static void notifySuccess(NetworkImageLoader i, String url, Bitmap response) {
        i.onGetImageSuccess(url, response);
    }

    /**
     * Forwards to Volley's onGetImageError, which fails every listener batched on that key.
     */
    public static void notifyError(NetworkImageLoader i, String url, VolleyError e) {
        i.onGetImageError(url, e);
    }

    /**
     * Returns the loader's live map, which is null until extraHeaders has been called.
     */
    public static Map getExtraHeaders(NetworkImageLoader i) {
        return i.mExtraHeaders;
    }

    /**
     * {@link com.mivaria.operate.support.network.NetworkImageLoader} 中图片转换接口
     */
    public interface Transformer {
        /**
         * 对内置图片的转换操作
         * @param d 获取到的图片
         * @return 转换后的图片对象
         */
        Drawable transform(BitmapDrawable d);
    }
}
