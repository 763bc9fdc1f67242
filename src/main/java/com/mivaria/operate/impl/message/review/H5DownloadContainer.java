/*
 * Switches an already shown popup to the download prompt view: it reports exposure, hides the
 * download web view, loads a rounded logo and makes the prompt tappable. A tap is refused with a
 * toast when there is no network or the link has expired. Otherwise the tap opens the URL as an
 * in-app HTML page, dismisses the popup and reports the click.
 */
package com.mivaria.operate.impl.message.review;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.PopupWindow;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import org.json.JSONObject;

/**
 * Click the stepping download window
 */
class H5DownloadContainer {

    public H5DownloadContainer() {
    }

    public static void show(final String logoUrl, final String url, final long expireTime, final View contentView, final View downloadPopupWV, final PopupWindow pw) {
        final String key = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download"));
        ImplEventReport.reportFloatingLayerExposure(key, null, null);
        contentView.findViewById(Res.id("thee_ope_impl_h5_download_container")).setVisibility(View.VISIBLE);
        downloadPopupWV.setVisibility(View.GONE);
        View rl = contentView.findViewById(Res.id("thee_ope_impl_h5_download_rl"));
        rl.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                if (Device.noAvailableNetwork()) {
                    DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
                    return;
                }

                // expireTime is in seconds, so the millisecond clock is divided by 1000. For
                // example, with an expiry of 1000 and a clock of 1000500 ms, the integer division
                // gives 1000, which is not later, so the tap still passes.
                long currentTime = System.currentTimeMillis() / 1000;
                if (currentTime > expireTime) {//expired
                    DLLToast.show(Res.string("thee_ope_impl_h5_download_expired_toast"));
                    return;
                }

                // Request for the provider's HTML page: the URL plus options for a circular
                // progress indicator, a transparent page and no transition.
                JSONObject json = new DLLJson().put("url", url).put("progress", "circle").put("transparent", true)
                        .put("useTransition", false).toJSONObject();
                DLLImplApk.singleton().getProvider().openHtmlPage(json);
                // The popup is dismissed only on this path; both refusal branches return earlier
                // and leave it open so the user can retry.
                pw.dismiss();

                String actionName = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download_action"));
                ImplEventReport.reportFloatingLayerClick(key, actionName, null, null);
            }
        });
        NetworkImageView niv = contentView.findViewById(Res.id("thee_ope_impl_h5_download_niv_logo"));
        // Loads the logo with a referer header and turns its bitmap into an anti-aliased, dithered
        // drawable with 8 dp rounded corners before setting it on the view.
        NetworkImageLoader.newInstance(3).url(logoUrl)
                .extraHeaders("referer", "https://sdk.vendor.example")
                .transformer(drawable -> {
                    Bitmap bitmap = drawable.getBitmap();
                    RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(DLLRes.resource(), bitmap);
                    d.setCornerRadius(DLLRes.dip2px(8.0F));
                    d.setAntiAlias(true);
                    d.setDither(true);
                    return d;
                })
                .into(niv);
    }

}
