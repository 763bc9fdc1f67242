/*
 * Shared state for the welfare popup: one ImageLoader used by every welfare message, display flags
 * and constants. loadImage chooses a path by the image URL's suffix. A GIF is downloaded to a
 * fixed file under the app's external files directory. A PNG is cached in memory, and its URL
 * becomes localPath so the dialog can find it in the cache.
 */
package com.mivaria.operate.impl.message.welfare;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.persist.SdkFileIO;

public class Welfare {


    public static final ImageLoader imageLoader = new ImageLoader();

    public static boolean displayed = false;
    public static boolean startupDisplayed = false;
    public static String displayedSetId;

    public static String STARTUP_DISPLAYED_SET_KEY = "KEY_STARTUP_DISPLAYED_SET_ID";

    public static final String GIF_SUFFIX = "gif";
    public static final String PNG_SUFFIX = "png";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static void loadImage(WelfareDialog dialog, final WelfareModel model) {
        String imageUrl = model.imageUrl;
        // A URL ending in neither suffix leaves localPath null, which makes the dialog dismiss
        // itself when shown.
        if (imageUrl.endsWith(GIF_SUFFIX)) {
            String dir = SdkFileIO.join(AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(), "special_shaped");
            // Every GIF is written to the same _welfare.gif file, so each download overwrites the
            // previous one.
            String path = SdkFileIO.join(dir, "_welfare." + GIF_SUFFIX);
            model.localPath = path;
            imageLoader.downloadToFile(path, imageUrl);
        } else if (imageUrl.endsWith(PNG_SUFFIX)) {
            model.localPath = imageUrl;
            imageLoader.downloadBitmap(imageUrl);
        }
    }

}
