package com.mivaria.operate.upgrade;

/**
 * Progress of an upgrade step (check, download, install). The step reports through
 * {@link #onFinished}, which hands the outcome to {@link #onResult}.
 */
public abstract class UpgradeProgress<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    /**
     * An override that does not call super never reaches onResult.
     */
    public void onFinished(int code, String message, T data) {
        onResult(code, message, data);
    }

    public void onResult(int code, String message, T data) {
    }
}
