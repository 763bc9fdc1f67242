package com.mivaria.operate.action;

/**
 * <p>
 * Progress of a vending app download or install; every step does nothing unless overridden
 */
public class DownloadProgress {
    /**
     * VADStatueDialog overrides onProgress and onFinished for downloads, and onResult for
     * installs.
     */
    public DownloadProgress() {
    }

    public void onStart() {
    }

    /** Downloaded and total bytes (or a single step value). */
    public void onProgress(long... values) {
    }

    /** Result of the install step: 0 = installer launched. */
    public void onResult(int code, String message) {
    }

    /** Result of the download: 0 (or -1, already complete) = done. */
    public void onFinished(int code, String message) {
    }
}
