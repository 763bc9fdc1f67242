package com.mivaria.operate.impl.support.download;

import com.mivaria.operate.support.AlResult;

import java.util.Locale;

/**
 * <p>
 * Download progress of the implementation: turns the downloaded / total bytes into a percent
 * and a "done M / total M" indicator
 */
public abstract class AbsDownloadProgress {
    public static final float MB = 1024f * 1024f;

    public void onStart() { }

    public void onProgress(long... values) {
        // values[0] is the bytes done and values[1] the total; a missing value counts as 0. With
        // no known total, percent is 0 and completed is false. For example, 5242880 of 20971520
        // gives 25 and "5.0M / 20.0M".
        long done = values.length > 0 ? values[0] : 0;
        long total = values.length > 1 ? values[1] : 0;
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        String indicator = String.format(Locale.ENGLISH, "%.1fM / %.1fM", done / MB, total / MB);
        onProgressChanged(percent, indicator, total > 0 && done >= total);
    }

    public void onProgressChanged(int progress, String indicator, boolean completed) { }

    public void onFinished(AlResult<Void> result) { }
}
