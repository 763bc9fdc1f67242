/*
 * Dialog that starts the download as soon as its views are built. Its one positive button acts as
 * hide, retry or install, depending on the last progress callback. initViews loads the configured
 * logo and name, builds one listener with createProgressListener and hands it to
 * DownloadActionHandler.startDownload; retries reuse that same listener. Button actions are chosen
 * by comparing the button's current text with resource strings, so the text the listener sets is
 * also the dialog's state. The complete flag, set on finish, lets onWindowFocusChanged close the
 * dialog once the APK file has gone.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.io.File;
import java.util.Locale;

class DownloadDialog extends AbsDialog {
    /**
     * Shared with DownloadActionHandler, which changes its status by reflection during the
     * download and reads its file path for install.
     */
    public final UrlProjection projection;

    public DownloadDialog(Activity owner, UrlProjection projection) {
        super(owner, new Builder().layout(Res.layout("thee_ope_impl_vending_download_dialog")));
        setOwnerActivity(owner);
        this.projection = projection;
    }

    @Override
    public void initDialog() {
        // Touches outside the dialog do not close it while the download runs.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void initViews() {
        // Reads the download model from the provider's config with no null checks; the logo and
        // display name come from it.
        final VendingAppDownloadModel vendingAppDownloadModel = ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel;

        NetworkImageView logoIv = findViewById(Res.id("thee_ope_impl_vending_download_logo"));
        NetworkImageLoader.newInstance(3)
                .url(vendingAppDownloadModel.logo)
                .extraHeaders("referer", "https://sdk.example")
                .into(logoIv);
        final TextView titleTv = findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
        final TextView positiveBtn = findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        final ProgressBar downloadPb = findViewById(Res.id("thee_ope_impl_vdl_progress"));
        TextView logoTitleTv = findViewById(Res.id("thee_ope_impl_vdl_tv_logo_title"));
        final TextView completedSizeTv = findViewById(Res.id("thee_ope_impl_vdl_tv_completed_size"));
        logoTitleTv.setText(vendingAppDownloadModel.downloadName);
        // One listener serves the first download and every retry, so its view references are bound
        // once here.
        final AlProgress<Void> progress = createProgressListener(
                titleTv, positiveBtn, downloadPb, completedSizeTv);
        // The download starts from initViews itself. If a task is already running, startDownload
        // returns without ever calling this listener.
        DownloadActionHandler.startDownload(projection, progress);
        positiveBtn.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // Install runs only when the file counts as downloaded and the button shows the
                // install text. The retry text restarts the download with the same listener. Any
                // other text, such as the hide text shown during progress, just dismisses the
                // dialog and leaves the task running.
                if (DownloadActionHandler.isDownloaded(projection)
                        && positiveBtn.getText().toString().equals(
                                DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")))) {
                    DownloadActionHandler.installApk(projection, false);
                } else if (positiveBtn.getText().toString().equals(
                        DLLRes.getString(Res.string("thee_ope_impl_download_btn_retry")))) {
                    DownloadActionHandler.startDownload(projection, progress);
                } else {
                    DownloadActionHandler.dismissDialog(DownloadDialog.this);
                }
                // The button text is read after the action has run and is stored in a shared
                // static attribute before the click event is reported.
                ImplEventId.EventAttribute.popupElementName = positiveBtn.getText().toString();
                ImplEventReport.reportDownloadPopupClick();
            }
        });
    }

    public final AlProgress<Void> createProgressListener(final TextView titleTv, final TextView positiveBtn,
                                                    final ProgressBar downloadPb, final TextView completedSizeTv) {
        return new AlProgress<Void>() {
            // Divisor for the size label: 5,242,880 bytes gives 5.0M.
            private static final float BYTES_PER_MB = 1024 * 1024;
            @Override
            public void onProgress(long... snapshot) {
                // Every progress tick re-applies the downloading title, hides the negative button
                // and the divider, and turns the positive button into the hide action.
                titleTv.setText(Res.string("thee_ope_impl_vending_app_downloading"));
                findViewById(Res.id("thee_ope_impl_id_tv_negative")).setVisibility(View.GONE);
                findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.GONE);
                positiveBtn.setTextColor(Color.parseColor("#a3000000"));
                positiveBtn.setText(Res.string("thee_ope_impl_vending_app_download_hide"));
                // Example: 2,621,440 of 10,485,760 bytes gives 25. With a total of 0 the division
                // gives NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                int percent = (int) ((double) snapshot[0] / (double) snapshot[1] * 100);
                String completedSize = String.format(Locale.getDefault(), "%.1fM / %.1fM",
                                snapshot[0] / BYTES_PER_MB, snapshot[1] / BYTES_PER_MB);
                // Forces the bar to 100 once done reaches a positive total, so rounding down
                // cannot leave it at 99.
                boolean markComplete = snapshot[1] > 0 && snapshot[0] >= snapshot[1];
                downloadPb.setProgress(markComplete ? 100 : percent);
                completedSizeTv.setText(completedSize);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                // Success switches the button to the install text, which the click handler in
                // initViews matches, and shows a negative button that closes the dialog without
                // installing.
                if (result.success()) {
                    // Read by onWindowFocusChanged to close the dialog once the APK file is gone.
                    complete = true;
                    titleTv.setText(Res.string("thee_ope_impl_vending_app_download_complete"));
                    positiveBtn.setText(Res.string("thee_ope_impl_vending_app_download_install"));
                    positiveBtn.setTextColor(Color.parseColor("#FF4F5B"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    final TextView negativeBtn = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    negativeBtn.setVisibility(View.VISIBLE);
                    negativeBtn.setText(Res.string("thee_ope_impl_vending_app_download_un_install"));
                    negativeBtn.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View view) {
                            dismiss();
                            ImplEventId.EventAttribute.popupElementName = negativeBtn.getText().toString();
                            ImplEventReport.reportDownloadPopupClick();
                        }
                    });
                    ImplEventReport.reportDownloadSuccess();
                    // The automatic install starts only while the dialog is still showing; a
                    // dismissed dialog still gets the success report.
                    if (isShowing()) {
                        // force is true because a success result arrives only after the rename has
                        // succeeded.
                        DownloadActionHandler.installApk(projection, true);
                        DLLToast.show(Res.string("thee_ope_impl_vending_app_download_detail_complete_toast"));
                    }
                } else {
                    // Failure switches the button to the retry text, which the click handler
                    // matches to restart the download.
                    complete = false;
                    // The title and the toast depend on whether a network is available when the
                    // failure is reported.
                    titleTv.setText(Device.noAvailableNetwork() ? Res.string("thee_ope_impl_vending_app_download_download_error_title") : Res.string("thee_ope_impl_vending_app_download_download_error_tip"));
                    positiveBtn.setText(Res.string("thee_ope_impl_download_btn_retry"));
                    findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(View.VISIBLE);
                    TextView negativeBtn = findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                    negativeBtn.setVisibility(View.VISIBLE);
                    negativeBtn.setText(Res.string("thee_ope_impl_vending_app_download_un_download"));
                    negativeBtn.setOnClickListener(new OnPreventMultipleClickListener() {
                        @Override
                        public void OnPreventMultipleClick(View view) {
                            dismiss();
                            // The reported element name is derived from the network state at click
                            // time, not from the button text.
                            ImplEventId.EventAttribute.popupElementName = DLLRes.getString(Device.noAvailableNetwork() ?
                                    Res.string("thee_ope_impl_vending_app_download_un_download_network_error") : Res.string("thee_ope_impl_vending_app_download_un_download_continue"));
                            ImplEventReport.reportDownloadPopupClick();
                        }
                    });
                    positiveBtn.setTextColor(Color.parseColor("#FF4F5B"));
                    if (!Device.noAvailableNetwork()) {
                        DLLToast.show(result.message());
                    } else {
                        DLLToast.show(Res.string("thee_ope_impl_download_error_io"));
                    }
                }
            }
        };
    }

    /**
     * Default false; onFinished sets it true on success and false on failure.
     */
    public boolean complete;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On a focus change, such as returning from the installer, the dialog closes after 500 ms
        // under three conditions. A route handler package must be installed, the APK must no
        // longer exist at its path, and the last download must have succeeded. InstallReceiver
        // deletes that APK once the matching package is added.
        if (DownloadActionHandler.isRouteHandlerInstalled()
                && !(new File(projection.filepath()).exists()) && complete) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    dismiss();
                }
            }, 500);
        }
    }
}
