package com.mivaria.operate.support;

/**
 * A listener that is also told when the work starts and how far it got.
 */
public abstract class AlProgress<T> implements AlListener<T> {
    /**
     * Both hooks are empty by default; override only the ones needed.
     */
    public void onStart() {
    }

    public void onProgress(long... values) {
    }
}
