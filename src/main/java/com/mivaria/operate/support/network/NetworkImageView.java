/*
 * Shows an image fetched by a NetworkImageLoader and keeps the current request in mImageContainer.
 * setImageUrl cancels any older request before starting a new one. The listener then shows the
 * default image while nothing is loaded, the error image on failure, and otherwise the bitmap
 * after running it through the transformers.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 由 {@link NetworkImageLoader} 加载网络图片的 ImageView：加载前显示缺省图，失败显示错误图，
 * 成功时依次经过转换器处理后显示
 */
public class NetworkImageView extends ImageView {
    public String mUrl;
    public int mDefaultImageResId;
    public int mErrorImageResId;
    /**
     * Container of the current request, kept so it can be cancelled or a repeat call for a url
     * already shown can be skipped.
     */
    public ImageLoader.ImageContainer mImageContainer;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageResId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageResId = errorImage;
    }

    /** 必须在主线程调用 */
    public void setImageUrl(String url, NetworkImageLoader loader, final NetworkImageLoader.Transformer[] transformers) {
        if (mImageContainer != null) {
            // Same url with a bitmap already shown means nothing to do. Otherwise the old request
            // is cancelled, so its late response cannot replace the new image.
            if (TextUtils.equals(mImageContainer.getRequestUrl(), url) && mImageContainer.getBitmap() != null) {
                return;
            }
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
        mUrl = url;
        // The new url is recorded even when no request is made.
        if (TextUtils.isEmpty(url) || loader == null) {
            showDefault();
            return;
        }
        mImageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // On a cache miss, Volley's ImageLoader first calls back at once with a null
                // bitmap, so the default image shows until the real one arrives.
                if (bitmap == null) {
                    showDefault();
                    return;
                }
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                if (transformers != null) {
                    // Each transformer gets the previous result, and null entries are skipped.
                    // Once one returns something other than a BitmapDrawable, the rest are skipped
                    // too.
                    for (NetworkImageLoader.Transformer t : transformers) {
                        if (t != null && d instanceof BitmapDrawable) {
                            d = t.transform((BitmapDrawable) d);
                        }
                    }
                }
                setImageDrawable(d);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // With no error image set, whatever was shown, usually the default, stays.
                if (mErrorImageResId != 0) {
                    setImageResource(mErrorImageResId);
                }
            }
        });
    }

    private void showDefault() {
        // Without a default image the view is cleared.
        if (mDefaultImageResId != 0) {
            setImageResource(mDefaultImageResId);
        } else {
            setImageBitmap(null);
        }
    }
}
