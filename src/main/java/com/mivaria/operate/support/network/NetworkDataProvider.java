/*
 * Maps keys to loaders and keeps their last successful results. Callers register a NetworkData,
 * start loads with the listener form of provide, and read cached values with the two-argument
 * form. This class changes both maps only under the class lock.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.data.DataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 按键登记 {@link NetworkData}，加载成功的数据按键缓存
 */
public class NetworkDataProvider {
    public static final Map<String, NetworkData> SOURCES = new HashMap<>();
    public static final Map<String, Object> CACHE = new HashMap<>();

    public static synchronized void register(String key, NetworkData data) {
        SOURCES.put(key, data);
    }

    /** 返回缓存的数据，没有或类型不符时返回 null，不发起加载 */
    public static synchronized <T> T provide(String key, Class<T> clazz) {
        Object data = CACHE.get(key);
        return clazz.isInstance(data) ? clazz.cast(data) : null;
    }

    /** 加载数据，成功（code 为 0）时更新缓存，再回调 listener；未登记的键不回调 */
    public static <T> void provide(final String key, final Class<T> clazz, final DataListener<T> listener) {
        NetworkData source;
        synchronized (NetworkDataProvider.class) {
            // The lock covers only the lookup, so load runs and calls back without holding it.
            source = SOURCES.get(key);
        }
        if (source == null) {
            return;
        }
        source.load(new DataListener<Object>() {
            @Override
            public void onFinished(int code, String message, Object data) {
                // The cache is written before the listener runs, so the listener can already read
                // it. Data of another type is neither cached nor passed on; the listener gets null
                // with the original code.
                if (code == 0 && clazz.isInstance(data)) {
                    synchronized (NetworkDataProvider.class) {
                        CACHE.put(key, data);
                    }
                }
                if (listener != null) {
                    listener.onFinished(code, message, clazz.isInstance(data) ? clazz.cast(data) : null);
                }
            }
        });
    }
}
