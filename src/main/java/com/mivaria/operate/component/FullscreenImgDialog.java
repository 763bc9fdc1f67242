/*
 * Works out an image address in the constructor and loads it into a full-screen image view when
 * the dialog is created; a tap dismisses the dialog. pickUrl reads the address from JSON or takes
 * the raw string. resolve makes an address without a scheme absolute against the page address.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import org.json.JSONObject;

/**
 * Shows one picture of a web page over the whole screen; a tap closes it. data is the page's
 * JSON ({"url": ...}) or the picture's address; a relative address is taken from the page's.
 */
public class FullscreenImgDialog extends Dialog {

    public final String imageUrl;

    public FullscreenImgDialog(Activity activity, String pageUrl, String data) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
        imageUrl = resolve(pageUrl, pickUrl(data));
    }

    static String pickUrl(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(data);
            // url wins, then src; with neither the result is empty. Text that does not parse as a
            // JSON object lands in the catch and is used as the address itself.
            return json.optString("url", json.optString("src"));
        } catch (Exception e) {
            return data;
        }
    }

    static String resolve(String pageUrl, String url) {
        // An address that already has a scheme, or that has no page address to resolve against, is
        // returned unchanged.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(pageUrl) || Uri.parse(url).getScheme() != null) {
            return url;
        }
        try {
            // java.net.URL resolves the relative path: on a page in folder /h/, img/x.png becomes
            // /h/img/x.png on the same host. A malformed page address falls back to the raw value.
            return new java.net.URL(new java.net.URL(pageUrl), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkImageView image = new NetworkImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> dismiss());
        setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // The image loads after setContentView has attached the view, using the address fixed in
        // the constructor.
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache).url(imageUrl).into(image);
    }
}
