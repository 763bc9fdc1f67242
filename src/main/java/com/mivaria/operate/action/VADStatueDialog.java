/*
 * Dialog that downloads the vending app and then offers to install it. initViews picks the
 * download screen or the install screen from installMode and the projection's download status.
 * startDownload shows progress from DownloadProgress callbacks and, on success, switches to
 * showInstall, while failures show retry buttons. setStatus and setButtons fill the shared title,
 * progress and button views for every screen.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.util.Locale;

/**
 * <p>
 * Download status of the vending app: downloads it with progress (the dialog may be hidden while
 * the download goes on), then offers the install
 */
public class VADStatueDialog extends AbsDialog {
    /**
     * Bytes in one mebibyte as a float, so the sizes shown keep one decimal place.
     */
    public static final float MEGABYTE = 1024.0f * 1024;

    public final UrlProjection projection;
    /**
     * Once true it stays true: setStatus hides the progress container, and initViews goes straight
     * to the install screen if the dialog is shown again.
     */
    public boolean installMode;

    public VADStatueDialog(Activity activity, UrlProjection projection) {
        // Not cancelable, so only the buttons close the dialog.
        super(activity, new Builder().layout(Res.layout("thee_ope_vending_download_dialog_native"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false));
        setOwnerActivity(activity);
        this.projection = projection;
    }

    @Override
    public void initViews() {
        VendingAppDownloadModel model = VendingAppDownload.getCurrentModel();
        NetworkImageView logo = findViewById(Res.id("thee_ope_vending_download_native_dialog_NetIv"));
        // The logo loads only when the view, the current model and its image URL are all present;
        // the placeholder is used for both the default image and the error image.
        if (logo != null && model != null && !TextUtils.isEmpty(model.cardImageUrl)) {
            NetworkImageLoader.newInstance(3)
                    .url(model.cardImageUrl)
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(logo);
        }
        // A download that already finished goes straight to install instead of starting again.
        if (installMode || projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
            showInstall();
        } else {
            startDownload();
        }
    }

    public final void startDownload() {
        setStatus(Res.string("thee_ope_vending_app_downloading"), 0, "");
        // A null negative listener hides the negative button and the divider, so only the hide
        // button shows while downloading.
        setButtons(0, null, Res.string("thee_ope_vending_app_download_hide"), v -> dismiss());
        ApiVendingDownload.startDownload(projection, new DownloadProgress() {
            @Override
            public void onProgress(long... values) {
                // Needs both values and a positive total so the division cannot be by zero;
                // 5242880 of 20971520 bytes shows 25 percent and "5.0M / 20.0M".
                if (values.length >= 2 && values[1] > 0) {
                    setStatus(Res.string("thee_ope_vending_app_downloading"), (int) (values[0] * 100 / values[1]),
                            String.format(Locale.ENGLISH, "%.1fM / %.1fM", values[0] / MEGABYTE, values[1] / MEGABYTE));
                }
            }

            @Override
            public void onFinished(int code, String message) {
                // Code -1 counts as finished too, but both codes still need the projection to
                // report a successful download.
                if ((code == 0 || code == -1) && projection.status() == DownloadManager.STATUS_SUCCESSFUL) {
                    showInstall();
                } else {
                    ActivityExt.toast(message);
                    // Download now runs startDownload again, which resets the status to 0 percent.
                    setButtons(Res.string("thee_ope_vending_app_download_later"), v -> dismiss(),
                            Res.string("thee_ope_vending_app_download_now"), v -> startDownload());
                }
            }
        });
    }

    /** The apk is downloaded: install now or later. */
    public void showInstall() {
        // Set before setStatus, so the progress container is hidden on this screen.
        installMode = true;
        setStatus(Res.string("thee_ope_vending_app_download_complete"), 100, "");
        setButtons(Res.string("thee_ope_vending_app_install_later"), v -> dismiss(),
                Res.string("thee_ope_vending_app_install_now"), v -> {
                    // The dialog closes before the installer starts; only a nonzero install result
                    // shows a toast.
                    dismiss();
                    VendingDownloadController.installApk(projection, new DownloadProgress() {
                        @Override
                        public void onResult(int code, String message) {
                            if (code != 0) {
                                ActivityExt.toast(message);
                            }
                        }
                    });
                });
    }

    public final void setStatus(int titleRes, int percent, String size) {
        // Each view is null-checked, so a layout without some of these ids still works.
        TextView title = findViewById(Res.id("thee_ope_vdl_logo_title"));
        if (title != null) {
            title.setText(titleRes);
        }
        ProgressBar progress = findViewById(Res.id("thee_ope_vdl_progress"));
        if (progress != null) {
            progress.setProgress(percent);
        }
        setViewText(Res.id("thee_ope_vdl_tv_completed_size"), size);
        setViewVisible(Res.id("thee_ope_vdl_ll_container_progress"), !installMode);
    }

    /**
     * negativeRes is ignored when negative is null, which is why callers pass 0 with it; the
     * positive button is always shown with the given text and listener.
     */
    public final void setButtons(int negativeRes, View.OnClickListener negative, int positiveRes, View.OnClickListener positive) {
        TextView negativeTv = findViewById(Res.id("thee_id_tv_negative"));
        if (negativeTv != null) {
            negativeTv.setVisibility(negative == null ? View.GONE : View.VISIBLE);
            if (negative != null) {
                negativeTv.setText(negativeRes);
                negativeTv.setOnClickListener(negative);
            }
        }
        // The divider is shown only together with the negative button.
        setViewVisible(Res.id("thee_id_divider"), negative != null);
        TextView positiveTv = findViewById(Res.id("thee_id_tv_positive"));
        if (positiveTv != null) {
            positiveTv.setText(positiveRes);
            positiveTv.setOnClickListener(positive);
        }
    }
}
