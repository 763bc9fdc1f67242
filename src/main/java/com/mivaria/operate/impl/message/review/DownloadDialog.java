/*
 * Dialog that downloads an APK, shows its progress and then offers install, retry or hide.
 * initViews starts the download through DownloadHandler with a DownloadProgressCallback, which
 * rewrites the title, action button, negative button and progress bar as the download runs and
 * when it ends. The action button's meaning is chosen at click time from the projection status and
 * the button's current label. A PACKAGE_ADDED receiver is registered during setup and unregistered
 * in dismiss, and when a matching route app is installed the dialog closes itself half a second
 * after a focus change.
 */
package com.mivaria.operate.impl.message.review;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class DownloadDialog extends AbsDialog {

    /**
     * Told AlResult.OK once the file is in place; a failed download never calls it.
     */
    public final AlListener<Void> listener;
    /**
     * Download state and file paths for the APK address; DownloadTaskController sets its status to
     * 2 on start and 8 after the file is renamed.
     */
    public final UrlProjection projection;
    public final String title;
    /**
     * Address of the logo image only; the APK address lives in projection.
     */
    public final String url;
    /**
     * Non-null only while registered; dismiss clears it, so a later initViews registers again.
     */
    public InstallReceiver installReceiver;

    public DownloadDialog(String url, String title, String apkUrl, AlListener<Void> listener) {
        super(DLLImplApk.singleton().getProvider().gameActivity(), new AbsDialog.Builder().layout(Res.layout("thee_ope_impl_vending_download_dialog")));
        this.projection = WebkitDownloader.getProjection(apkUrl);
        this.url = url;
        this.title = title;
        this.listener = listener;
    }

    @Override
    public void initViews() {
        // Exposure is reported every time initViews runs.
        ImplEventReport.reportGeneralDownloadPopupExposure();
        NetworkImageView logoView = (NetworkImageView) findViewById(Res.id("thee_ope_impl_vending_download_logo"));
        NetworkImageLoader.newInstance(3).url(this.url).extraHeaders("referer", "https://sdk.publisher.example").into(logoView);
        final TextView titleTv = (TextView) findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
        final TextView actionTv = (TextView) findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        final ProgressBar progressBar = (ProgressBar) findViewById(Res.id("thee_ope_impl_vdl_progress"));
        TextView titleTv2 = (TextView) findViewById(Res.id("thee_ope_impl_vdl_tv_logo_title"));
        titleTv2.setText(this.title);
        TextView completedSizeTv = (TextView) findViewById(Res.id("thee_ope_impl_vdl_tv_completed_size"));
        // The download starts as soon as the views are bound; if the same URL is already running,
        // DownloadTaskController skips the call and this new callback never receives events.
        final AbsDownloadProgress progress = createProgressCallback(titleTv, actionTv, progressBar, completedSizeTv);
        DownloadHandler.startDownload(this.projection, progress);
        actionTv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // Status 8 means the file is in place, so install it; a label equal to the retry
                // string means the last attempt failed, so restart with the same callback;
                // otherwise the button reads as hide and only closes the dialog, which does not
                // cancel the download.
                if (DownloadHandler.isDownloadComplete(DownloadDialog.this.projection)) {
                    DownloadHandler.installApk(DownloadDialog.this.projection);
                } else if (actionTv.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_download_btn_retry")))) {
                    DownloadHandler.startDownload(DownloadDialog.this.projection, progress);
                } else {
                    DownloadHandler.dismissDialog(DownloadDialog.this);
                }
                ImplEventReport.reportGeneralDownloadPopupClick(actionTv.getText().toString());
            }
        });
        // Guards against a second registration if initViews runs again before dismiss.
        if (this.installReceiver == null) {
            IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            filter.addDataScheme("package");
            this.installReceiver = new InstallReceiver(false, null, null);
            AlLog.v("[INSTALL] register install receiver, %s", this.installReceiver.getClass());
            ReceiverCompat.registerReceiver(this.installReceiver, filter);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after unregistering, so a second dismiss does not unregister twice, which would
        // throw IllegalArgumentException.
        if (this.installReceiver != null) {
            AlLog.v("[INSTALL] unregister install receiver, %s", this.installReceiver.getClass());
            DLLImplApk.singleton().getProvider().gameActivity().getApplication().unregisterReceiver(this.installReceiver);
            this.installReceiver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, querying the PackageManager each time, and posts
        // the close to the main thread 500 ms later instead of closing inside the callback.
        if (DownloadHandler.hasRouteApps()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadDialog.this.dismiss();
                }
            }, 500L);
        }
    }

    @Override
    public void configureWindow() {
        // Touching outside does not close the dialog; the back key is not changed here.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Maps download events onto the dialog's views; it holds only the views and reads the
     * projection from the enclosing dialog.
     */
    private class DownloadProgressCallback extends AbsDownloadProgress {
        final TextView actionTv;
        final ProgressBar progressBar;
        final TextView sizeTv;
        final TextView titleTv;

        DownloadProgressCallback(TextView titleTv, TextView actionTv, ProgressBar progressBar, TextView sizeTv) {
            this.titleTv = titleTv;
            this.actionTv = actionTv;
            this.progressBar = progressBar;
            this.sizeTv = sizeTv;
        }

        @Override
        public void onProgressChanged(int progress, String indicator, boolean completed) {
            this.titleTv.setText(Res.string("thee_ope_impl_vending_app_downloading"));
            DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_tv_negative")).setVisibility(8);
            DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(8);
            this.actionTv.setTextColor(Color.parseColor("#a3000000"));
            this.actionTv.setText(Res.string("thee_ope_impl_vending_app_download_hide"));
            ProgressBar progressBar = this.progressBar;
            // A completed tick forces the bar full whatever was passed, e.g. completed with
            // progress 97 shows 100.
            if (completed) {
                progress = 100;
            }
            progressBar.setProgress(progress);
            this.sizeTv.setText(indicator);
        }

        @Override
        public void onFinished(final AlResult<Void> ret) {
            super.onFinished(ret);
            // Success is judged from the projection status, which becomes 8 only after the temp
            // file was renamed, not from ret's code.
            if (DownloadHandler.isDownloadComplete(DownloadDialog.this.projection)) {
                this.titleTv.setText(Res.string("thee_ope_impl_vending_app_download_complete"));
                this.actionTv.setText(Res.string("thee_ope_impl_vending_app_download_install"));
                this.actionTv.setTextColor(Color.parseColor("#FF4F5B"));
                // Visibility 0 is View.VISIBLE; the divider and negative button hidden by progress
                // ticks come back.
                DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(0);
                final TextView negativeTv = (TextView) DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                negativeTv.setVisibility(0);
                negativeTv.setText(Res.string("thee_ope_impl_vending_app_download_un_install"));
                negativeTv.setOnClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View view) {
                        DownloadDialog.this.dismiss();
                        ImplEventReport.reportGeneralDownloadPopupClick(negativeTv.getText().toString());
                    }
                });
                ImplEventReport.reportDownloadSuccess(false, null, null);
                // Auto-install and the toast happen only while the dialog is on screen; a hidden
                // dialog leaves installing to a later click, but the listener is told either way.
                if (DownloadDialog.this.isShowing()) {
                    DownloadHandler.installApk(DownloadDialog.this.projection);
                    DLLToast.show(Res.string("thee_ope_impl_vending_app_download_detail_complete_toast"));
                }
                DownloadDialog.this.listener.onFinished(AlResult.OK);
                return;
            }
            // On failure the title separates the no-network case from other errors, and the action
            // label becomes the retry string that the click handler compares against.
            this.titleTv.setText(Device.noAvailableNetwork() ? Res.string("thee_ope_impl_vending_app_download_download_error_title") : Res.string("thee_ope_impl_vending_app_download_download_error_tip"));
            this.actionTv.setText(Res.string("thee_ope_impl_download_btn_retry"));
            DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_divider")).setVisibility(0);
            final TextView cancelTv = (TextView) DownloadDialog.this.findViewById(Res.id("thee_ope_impl_id_tv_negative"));
            cancelTv.setVisibility(0);
            cancelTv.setText(Res.string("thee_ope_impl_vending_app_download_un_download"));
            cancelTv.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    DownloadDialog.this.dismiss();
                    // The reported label is chosen by the network state at click time, not read
                    // from the button.
                    ImplEventReport.reportGeneralDownloadPopupClick(DLLRes.getString(Device.noAvailableNetwork() ? Res.string("thee_ope_impl_vending_app_download_un_download_network_error") : Res.string("thee_ope_impl_vending_app_download_un_download_continue")));
                }
            });
            this.actionTv.setTextColor(Color.parseColor("#FF4F5B"));
            // With a network the result's own message is shown; without one, a generic IO error
            // string.
            if (!Device.noAvailableNetwork()) {
                DLLToast.show(ret.message());
            } else {
                DLLToast.show(Res.string("thee_ope_impl_download_error_io"));
            }
        }
    }

    /**
     * Factory for the inner callback, bound to this dialog's views.
     */
    public final AbsDownloadProgress createProgressCallback(TextView titleTv, TextView actionTv, ProgressBar progressBar, TextView sizeTv) {
        return new DownloadProgressCallback(titleTv, actionTv, progressBar, sizeTv);
    }
}
