/*
 * Downloads images either into an in-memory bitmap cache keyed by URL or into a file on disk.
 * downloadBitmap decodes the bytes, scales down bitmaps whose pixel data exceeds the cap, and
 * caches the result; getBitmap reads from that cache. Both downloads complete asynchronously, so
 * getBitmap returns nothing for a URL until its callback has stored the bitmap.
 */
package com.mivaria.operate.impl.message.welfare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

class ImageLoader {

    /**
     * The cap is 4,194,304 bytes of decoded pixel data, not of the downloaded file.
     */
    public final static int MAX_BITMAP_BYTES = 1024 * 1024 * 4;

    public final NetworkImageLoader.MemoryCache memoryCache = new NetworkImageLoader.MemoryCache();

    public void downloadBitmap(final String url) {
        Request.get().api(url).execute(result -> {
            if (result.data() == null) {
                return;
            }
            byte[] bytes = result.data().data();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options());
            if (bitmap == null) {
                return;
            }

            // The pixel byte count is row bytes times height. For example, a 2000×1500 ARGB_8888
            // bitmap has 8000 × 1500 = 12,000,000 bytes, which is over the cap.
            int mByteCount = bitmap.getRowBytes() * bitmap.getHeight();
            if (mByteCount > MAX_BITMAP_BYTES) {
                // For that example the ratio is 4,194,304 / 12,000,000 ≈ 0.3495, which becomes
                // 0.350 at three decimals. Both axes are scaled by it, so the byte count shrinks
                // by its square, to about 1.47 MB.
                float i = MAX_BITMAP_BYTES * 1.0F / mByteCount;
                String format = new DecimalFormat("##0.000").format(i);
                float scale = Float.parseFloat(format);

                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
            // The request URL is the cache key, and WelfareDialog later looks the bitmap up by
            // that same URL.
            memoryCache.putBitmap(url, bitmap);
        });
    }

    public Bitmap getBitmap(final String imageUrl) {
        return memoryCache.get(imageUrl);
    }

    public void downloadToFile(final String path, String imageUrl) {
        Request.get().api(imageUrl).execute(result -> {
            if (result.data() == null) {
                return;
            }
            writeFile(path, result.data().data());
        });
    }

    public final void writeFile(String path, byte[] bytes) {
        File file = new File(path);
        // Bytes are written only when touchIfNeed returns true. FileOutputStream truncates an
        // existing file, and any exception is printed and swallowed.
        if (SdkFileIO.touchIfNeed(file)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
