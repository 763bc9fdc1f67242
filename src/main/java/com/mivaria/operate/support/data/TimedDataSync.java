package com.mivaria.operate.support.data;

/**
 * A value that is loaded again once it is older than the timeout.
 */
public abstract class TimedDataSync<T> {
    private final long timeoutMs;
    private volatile T data;
    private volatile long loadedAt;

    public TimedDataSync(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public abstract T load();

    /** The cached value; loaded once if nothing was loaded yet. */
    public T get() {
        // A loadedAt of 0 means nothing was loaded yet; get() never checks the timeout, only
        // syncAndGet() does.
        if (loadedAt == 0) {
            return syncAndGet();
        }
        return data;
    }

    /** Loads again when the cached value is older than the timeout (or missing). */
    public synchronized T syncAndGet() {
        long now = System.currentTimeMillis();
        // Example: with timeout 60000 and a load at 1000, now 61001 reloads, but 61000 does not.
        if (loadedAt == 0 || now - loadedAt > timeoutMs) {
            data = load();
            loadedAt = now;
        }
        return data;
    }
}
