/*
 * Shows an upgrade dialog that moves through four stages: checking for a version, waiting to
 * download, downloading with live progress, and waiting to install. Each stage is a State object
 * passed to showState, which sets the static downloaded flag and then calls show to rebuild the
 * title, size text and buttons. The positive and pause buttons work as a pair:
 * setDownloadingButtons shows one or the other, and setActionButton binds both to one listener.
 * Download and install go through ApiUpgrade with downloadCallback and installCallback, whose
 * results move the dialog to the next stage or set up a retry. A compulsory model builds the
 * dialog as non-cancelable and closes it only on a double back press.
 */
package com.mivaria.operate.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.progress.CircleProgressController;

import java.util.Locale;

/**
 * Holds one UpgradeModel, which a successful version check replaces, plus one retry policy and the
 * back-press timestamp for the whole dialog.
 */
class UpgradeDialog extends AbsDialog {

    /**
     * Window in milliseconds for the second back press in compulsory mode: a press 1500 ms after
     * the hint closes the dialog, while one 2500 ms after it only shows the hint again.
     */
    public static final long BACK_PRESS_INTERVAL = 2000L;
    public UpgradeModel upgradeModel;
    /**
     * Starts at 0, so the first back press is always far outside the window and shows the hint.
     */
    public long lastBackPressTime = 0L;
    /**
     * Download failures both check and record retries here, but install failures only check the
     * count, so only download failures use up the limit.
     */
    public final RetryPolicy retryPolicy = new RetryPolicy();
    /**
     * Shared by the positive (start or continue) and pause buttons through setActionButton, so it
     * tells the two apart by view id.
     */
    public final OnPreventMultipleClickListener buttonClickListener = new OnPreventMultipleClickListener() {

        @Override
        public void OnPreventMultipleClick(View v) {
            if (v.getId() == Res.id("thee_id_tv_positive")) {//主按钮
                // 事件上报
                EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

                // Checks the network first; with no network it only shows a toast and starts
                // nothing.
                if (!Device.noAvailableNetwork()) {
                    if (Device.networkTypeIsMobile()) {
                        // On mobile data the download starts only after the user accepts the
                        // traffic warning; cancel just closes the confirm dialog.
                        new ConfirmDialog(getOwnerActivity(), new Builder()
                                .title(Res.string("thee_ope_warning"))
                                .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> dialog.dismiss())
                                .positiveButton(Res.string("thee_action_goon"), (dialog, which) -> {
                                    dialog.dismiss();
                                    startDownload();
                                }), Res.string("thee_ope_upd_traffic_tip"))
                                .show();
                    } else {
                        startDownload();
                    }
                } else {
                    ActivityExt.toast(Res.string("thee_network_error_network_retry"));
                }
            } else if (v.getId() == Res.id("thee_id_tv_pause")) {//暂停按钮

                // 事件上报
                EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

                // Cancelling relabels the positive button as continue, and a later click on it
                // runs startDownload again.
                pauseDownload();
            }

            // 事件上报
            EventReport.reportClick();
        }
    };

    public UpgradeDialog(Activity activity, UpgradeModel model) {
        // cancelable is the inverse of isCompel, so a compulsory upgrade can't be cancelled by the
        // framework and back presses go through onBackPressed instead.
        super(activity, new Builder().cancelable(!model.isCompel()).width(Res.dimen("thee_dialog_width_medium")).layout(Res.layout("thee_ope_upgrade_dialog_native")));
        // Set so that ConfirmDialog and VendingAppAction can get a context through
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.upgradeModel = model;
    }

    private void startDownload() {
        // The transfer is requested first, then the progress area is shown, pause replaces the
        // positive button, and the negative button reads cancel while it runs.
        ApiUpgrade.downloadUpgrade(upgradeModel, downloadCallback);
        setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), true);
        setDownloadingButtons(true);
        setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_action_cancel"));
    }

    private void pauseDownload() {
        // Stops the transfer and shows the positive button again, labelled continue, in place of
        // pause.
        ApiUpgrade.cancelDownload();
        setViewTextRes(Res.id("thee_id_tv_positive"), Res.string("thee_ope_upd_action_continue_download"));
        setDownloadingButtons(false);
    }

    @Override
    public void initViews() {
        View box = findViewById(Res.id("thee_ope_id_ll_box_upgrade"));
        // The box that opens the app store page is shown only when the model allows it; otherwise
        // it takes no space.
        box.setVisibility(upgradeModel.isVendingAppButtonVisible() ? View.VISIBLE : View.GONE);
        box.setOnClickListener(new OnPreventMultipleClickListener() {

            @Override
            public void OnPreventMultipleClick(View v) {
                // 事件上报
                EventId.EventAttribute.clickLabel = Res.getString(Res.string("thee_ope_event_id_update_click_goto_update"));
                EventId.EventAttribute.clickSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));

                new VendingAppAction()
                        .setExternalTraceRes(Res.string("thee_ope_upd_check_external_update_trace"))
                        .setGameDetailIntent()
                        .startOrDownload(getOwnerActivity());

                // 事件上报
                EventReport.reportClick();
            }
        });


        // Message
        TextView message = (TextView) findViewById(Res.id("thee_ope_upd_tv_message"));
        // Turns CRLF pairs into <br/> before HTML parsing, because Html.fromHtml folds raw line
        // breaks into spaces; a lone \n is left as it is.
        String messageText = upgradeModel.getUpgradeMsg().replaceAll("\r\n", "<br/>");
        message.setText(Html.fromHtml(messageText));

        // 显示版本检查状态
        showState(new CheckingVersion());
    }

    @Override
    public void onBackPressed() {
        // Compulsory mode needs two presses within BACK_PRESS_INTERVAL; the first press only shows
        // a hint.
        if (upgradeModel.isCompel()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL) {

                // 关闭弹窗
                dismiss();

                // After dismissing, it launches the cloud quick flow from the provider's current
                // activity.
                ApiMain.launchCloudQuick(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_upgrade"), Res.string("thee_ope_cloud_quick_from_upgrade_native"), Res.string("thee_ope_cloud_quick_prompt_upgrade"));
            } else {
                ActivityExt.toast(Res.string("thee_ope_upd_force_hint"));
                // The timestamp is updated only on the hint path, so each hint starts a new
                // two-second window.
                lastBackPressTime = now;
            }
        } else {
            // A non-compulsory dialog uses the default back handling.
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 隐藏分割线并延迟重新显示
        View divider = findViewById(Res.id("thee_id_divider"));
        if (divider != null) {
            // On every focus change the divider is hidden and then shown again 500 ms later.
            divider.setVisibility(View.GONE);
            divider.postDelayed(() -> divider.setVisibility(View.VISIBLE), 500);
        }

        // 重置动画
        ImageView cpb = (ImageView) findViewById(Res.id("thee_id_iv_cpb"));
        if (cpb != null && cpb.getVisibility() == View.VISIBLE) {
            // Restarts the spinner animation, but only while the spinner is visible.
            CircleProgressController.apply(cpb);
        }

        // 已下载完成
        if (downloaded) {
            // While downloaded is set, the downloaded-size text is drawn again each time focus
            // changes, with the same spans that PendingInstall.show uses.
            int colorRed = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            // Bytes become megabytes to one decimal, e.g. 15728640 / 1048576 gives "15.0M".
            String apkSize = formatText("%.1fM", ((float) upgradeModel.getApkSizeAsFloat()) / 1048576.0F);
            setViewText(Res.id("thee_ope_upd_tv_state"), AlText.spanFormat(
                    Res.string("thee_ope_upd_fmt_apk_size_downloaded"),
                    new Pair[]{
                            new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed)}),
                            new Pair<>(Res.getString(Res.string("thee_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(colorRed)})
                    }
            ));
        }
    }

    private void setDownloadingButtons(boolean downloading) {
        // Positive and pause are never both shown: true shows pause, false shows positive.
        setViewVisible(Res.id("thee_id_tv_positive"), !downloading);
        setViewVisible(Res.id("thee_id_tv_pause"), downloading);
    }

    /**
     * Enables both buttons and gives them the same listener, but only relabels positive; pause
     * keeps its text.
     */
    private void setActionButton(int textRes, View.OnClickListener listener) {
        TextView positive = (TextView) findViewById(Res.id("thee_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(textRes);
        positive.setOnClickListener(listener);

        TextView pause = (TextView) findViewById(Res.id("thee_id_tv_pause"));
        pause.setEnabled(true);
        pause.setOnClickListener(listener);
    }

    @Override
    public void initButtons() {
        // 点击窗口以外区域不消失
        setCanceledOnTouchOutside(false);

        // 默认显示主按钮
        inflateStub(Res.id("thee_id_stub_positive_container"));

        if (!upgradeModel.isCompel()) {
            // 非强制更新显示另一个按钮
            inflateStub(Res.id("thee_id_stub_negative_container"));

            // 加载分割线
            inflateStub(Res.id("thee_id_stub_vertical_divider"));

            TextView negative = (TextView) findViewById(Res.id("thee_id_tv_negative"));
            negative.setText(Res.string("thee_ope_upd_action_next_time"));
            negative.setOnClickListener(new OnPreventMultipleClickListener() {

                @Override
                public void OnPreventMultipleClick(View v) {
                    EventId.EventAttribute.clickLabel = negative.getText().toString();

                    // 事件上报
                    EventReport.reportClick();

                    dismiss();
                    pauseDownload();
                }
            });
        } else {
            findViewById(Res.id("thee_id_tv_positive")).setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
        }
    }

    public final UpgradeProgress<Void> downloadCallback = new UpgradeProgress<Void>() {

        // Created on the first onProgress and kept for every later call, including calls from a
        // download restarted after a pause.
        private ProgressController controller;

        @Override
        public void onStart() {
            // Hides the version and size info while the transfer runs.
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onResult(int code, String message, Void data) {
            // Both 0 and -1 count as success and lead to PendingInstall(true), which starts the
            // install on its own.
            if (code == 0 || code == -1) {
                showState(new PendingInstall(true));
            } else {
                // On failure the positive button comes back in place of pause before the retry
                // choice is made.
                setDownloadingButtons(false);
                ActivityExt.toast(message);

                // 是否重试下载
                if (retryPolicy.canRetry()) {
                    // canRetry holds while the count is at most 5, so the count goes 0→1 … 5→6 and
                    // the first six failures get a working retry; from the seventh, the retry
                    // button only shows the limit toast.
                    retryPolicy.recordRetry();

                    setActionButton(Res.string("thee_action_retry"), buttonClickListener);
                } else {
                    setActionButton(Res.string("thee_action_retry"), new OnPreventMultipleClickListener() {

                        @Override
                        public void OnPreventMultipleClick(View v) {
                            // 事件上报
                            EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

                            // 事件上报
                            EventReport.reportClick();

                            ActivityExt.toast(Res.string("thee_ope_upd_retry_exceed"));
                        }
                    });
                }
            }
        }

        @Override
        public void onProgress(long... values) {
            if (controller == null) {
                // values[0] is the current byte count and values[1] the total; both are read only
                // on the first call.
                controller = new ProgressController(values[0], values[1]);
                controller.startUpdates();
            }

            // Each call only stores the count; the views are redrawn on the timer, or at once when
            // the total is reached.
            controller.setCurrentBytes(values[0]);
        }
    };
    /**
     * Bound to the install-now button after install step 5, or after an install failure while
     * retries remain.
     */
    public final OnPreventMultipleClickListener installClickListener = new OnPreventMultipleClickListener() {

        @Override
        public void OnPreventMultipleClick(View v) {
            // 事件上报
            EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

            // 事件上报
            EventReport.reportClick();

            ApiUpgrade.applyUpgrade(upgradeModel, installCallback);
        }
    };
    public final UpgradeProgress<Void> installCallback = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            // Clears downloaded so focus changes stop redrawing the downloaded text while the
            // install runs.
            downloaded = false;
            setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_install_state_preparing"));
        }

        @Override
        public void onResult(int code, String message, Void data) {
            // On failure the toast always shows; the install button is bound again only while
            // canRetry holds, and this path never increments the count.
            if (code != 0) {
                ActivityExt.toast(message);

                if (retryPolicy.canRetry()) {

                    setDownloadingButtons(false);
                    setActionButton(Res.string("thee_ope_upd_install_now"), installClickListener);
                }
            }
        }

        @Override
        public void onProgress(long... values) {
            long step = values[0];
            // downloaded becomes true only at step 5 and false at every other step.
            downloaded = step == 5L;
            if (step == 4L) { // 文件合并过程
                setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_state_merge"));
            } else if (step == 5L) { // 安装就绪
                setDownloadingButtons(false);
                setViewText(Res.id("thee_ope_upd_tv_state"), "");
                setActionButton(Res.string("thee_ope_upd_install_now"), installClickListener);
            }
        }
    };

    /**
     * One dialog stage; show rebuilds the views for that stage.
     */
    public interface State {
        void show();
    }

    /**
     * Static, so its value is shared by every UpgradeDialog instance.
     */
    public static boolean downloaded;

    public final void showState(State state) {
        // The flag is set from the state's type before show runs: true only for PendingInstall.
        downloaded = state instanceof PendingInstall;
        state.show();
    }

    public class CheckingVersion implements State {

        private CheckingVersion() {}

        @Override
        public void show() {

            // 显示版本信息
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);

            // Colour used to highlight the size figure in the formatted text.
            int colorRed = Res.getColor(Res.color("thee_ope_color_ff4f5b"));

            String apkSize = formatText("%.1fM", ((float) upgradeModel.getApkSizeAsFloat()) / 1048576.0F);
            setViewText(Res.id("thee_ope_upd_tv_state"), AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"), new Pair[]{new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed)})}));

            // 隐藏进度区域
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);

            // 设置（版本）标题
            setTitle(Res.getString(Res.string("thee_ope_upd_title"), upgradeModel.getVersionName()));

            // 按钮
            setActionButton(Res.string("thee_ope_upd_now"), new OnPreventMultipleClickListener() {

                @Override
                public void OnPreventMultipleClick(View v) {
                    // 事件上报
                    EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

                    // 事件上报
                    EventReport.reportClick();

                    // The check runs only when the user taps the button, not when this stage is
                    // shown.
                    checkVersion();
                }
            });
        }

        public final void checkVersion() {
            if (!Device.noAvailableNetwork()) {
                // The check starts only with a network; otherwise only a toast is shown.
                ApiUpgrade.checkUpgrade(new UpgradeProgress<UpgradeInfo>() {
                    @Override
                    public void onStart() {
                        // While checking, pause replaces positive, so the user can't start a
                        // second check.
                        setDownloadingButtons(true);
                        setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_check_state"));
                        setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_action_cancel"));
                    }

                    @Override
                    public void onResult(int code, String message, UpgradeInfo data) {
                        if (code == 0) {
                            // Replaces the model with the returned data, cast to UpgradeModel, so
                            // later stages read the new version and sizes.
                            upgradeModel = (UpgradeModel) data;
                            // A local file leads to PendingInstall(false), which waits for a tap;
                            // otherwise the dialog moves to PendingDownload.
                            showState(upgradeModel.hasLocalFile() ? new PendingInstall(false) : new PendingDownload());
                        } else {
                            ActivityExt.toast(message);
                            // The positive button keeps its checkVersion listener, so retry simply
                            // runs the check again.
                            setViewTextRes(Res.id("thee_id_tv_positive"), Res.string("thee_action_retry"));
                            setDownloadingButtons(false); // 重置暂停
                        }
                    }
                });
            } else {
                ActivityExt.toast(Res.string("thee_network_error_network_retry"));
            }
        }
    }

    public class PendingDownload implements State {

        private PendingDownload() {}

        @Override
        public void show() {
            // 设置（版本）标题
            setTitle(Res.getString(Res.string("thee_ope_upd_title"), upgradeModel.getVersionName()));

            // 显示大小信息
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);

            // Apk size
            TextView version = (TextView) findViewById(Res.id("thee_ope_upd_tv_state"));
            // Size text comes from buildSizeText, which handles the patch case.
            version.setText(buildSizeText());

            // 取消按钮
            setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_ope_upd_action_next_time"));

            // 暂停下载 按钮
            setDownloadingButtons(false);

            // 主按钮点击
            setActionButton(Res.string("thee_ope_upd_action_continue_download"), buttonClickListener);

            // Showing this stage starts the download right away unless the network is mobile, in
            // which case the traffic warning asks first.
            if (!Device.networkTypeIsMobile()) {
                startDownload();
            } else {
                // 当前网络非Wifi显示提示
                new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                        .title(Res.string("thee_ope_warning"))
                        .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> dialog.dismiss())
                        .positiveButton(Res.string("thee_action_goon"), (dialog, which) -> {
                            dialog.dismiss();
                            startDownload();
                        }), Res.string("thee_ope_upd_traffic_tip")).show();
            }
        }

        public final CharSequence buildSizeText() {
            // The full size comes from getApkSizeByte here, while the other stages use
            // getApkSizeAsFloat.
            String apkSize = formatText("%.1fM", ((float) upgradeModel.getApkSizeByte()) / 1048576.0F);
            int colorRed = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            // For a patch, the target size is shown in red and the full size is struck through,
            // e.g. "3.2M" next to a crossed-out "48.0M".
            if (upgradeModel.isPatchType()) {
                String patchSize = formatText("%.1fM", ((float) upgradeModel.getTargetSize()) / 1048576.0F);
                return AlText.spanFormat(
                        Res.string("thee_ope_upd_fmt_patch_size"),
                        new Pair[]{
                                new Pair<>(patchSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed)}),
                                new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed), new StrikethroughSpan()})
                        }
                );
            } else {
                return AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"), new Pair[]{new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed)})});
            }
        }
    }

    public class PendingInstall implements State {

        /**
         * True when the install should start by itself after the stage is shown.
         */
        public final boolean autoInstall;

        public PendingInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Building any PendingInstall sets a static flag. That flag is shared by every
            // UpgradeDialog; showState and the install steps set it again, and onWindowFocusChanged
            // reads it to redraw the downloaded text.
            UpgradeDialog.downloaded = true;
        }

        @Override
        public void show() {
            // 设置（版本）标题
            setTitle(Res.getString(Res.string("thee_ope_upd_install_title"), upgradeModel.getVersionName()));

            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);

            // 文案
            setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_ope_upd_action_next_time"));

            // 安装提示
            TextView version = (TextView) findViewById(Res.id("thee_ope_upd_tv_state"));
            // Apk size
            String apkSize = formatText("%.1fM", ((float) upgradeModel.getApkSizeAsFloat()) / 1048576.0F);
            int colorRed = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            version.setText(AlText.spanFormat(
                    Res.string("thee_ope_upd_fmt_apk_size_downloaded"),
                    new Pair[]{
                            new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(colorRed)}),
                            new Pair<>(Res.getString(Res.string("thee_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(colorRed)})
                    }
            ));

            setDownloadingButtons(false);
            setActionButton(Res.string("thee_ope_upd_install_now"), new OnPreventMultipleClickListener() {

                @Override
                public void OnPreventMultipleClick(View v) {
                    // 事件上报
                    EventId.EventAttribute.clickLabel = ((TextView) v).getText().toString();

                    // 事件上报
                    EventReport.reportClick();

                    // A tap starts the install through installCallback, which then reports the
                    // merge and ready steps.
                    ApiUpgrade.applyUpgrade(upgradeModel, installCallback);
                }
            });

            if (autoInstall) {
                // Posted to the main looper 1000 ms after show, through the same install callback
                // that a tap uses.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ApiUpgrade.applyUpgrade(upgradeModel, installCallback);
                }, 1000);
            }
        }
    }

    /**
     * Redraws speed, completed size and the bar every UPDATE_INTERVAL_MS from byte counts that
     * onProgress stores.
     */
    public class ProgressController {
        public long currentBytes;
        public final TextView speedView;
        public final TextView completedSizeView;
        public final ProgressBar progressBar;
        /**
         * Stored as a float, so the progress and megabyte figures use float division.
         */
        public final float totalBytes;
        public static final int UPDATE_INTERVAL_MS = 600;

        /**
         * Byte count at the previous tick; speed is the change since then.
         */
        public long lastBytes;

        public ProgressController(long currentBytes, float totalBytes) {
            this.totalBytes = totalBytes;
            this.speedView = (TextView) findViewById(Res.id("thee_ope_upd_tv_speed"));
            this.completedSizeView = (TextView) findViewById(Res.id("thee_ope_upd_tv_completed_size"));
            this.progressBar = (ProgressBar) findViewById(Res.id("thee_ope_upd_progress"));

            // Both counts start equal, so the first tick shows a speed of 0.0 KB/S.
            lastBytes = this.currentBytes = currentBytes;
        }

        public void startUpdates() {
            // The first run is posted with no delay; it posts itself again every 600 ms while
            // currentBytes is below the total and stops once the total is reached.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateViews();

                    // Updated after drawing, so each tick's speed covers only the bytes since the
                    // tick before.
                    lastBytes = currentBytes;

                    // 更新进度
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, UPDATE_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        public final void updateViews() {
            speedView.setText(formatSpeed());
            // e.g. 5242880 of 10485760 bytes shows "5.0M / 10.0M".
            completedSizeView.setText(formatText("%.1fM / %.1fM", ((float) currentBytes) / 1048576.0F, totalBytes / 1048576.0F));
            // Float division before the cast: 5242880 / 10485760 gives 0.5, times 100 gives 50.
            progressBar.setProgress((int) (currentBytes / totalBytes * 100L));
        }

        public void setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
            // Equality with the total forces a final redraw at once, since the timer may already
            // have stopped.
            if (currentBytes == totalBytes) {
                updateViews();
            }
        }

        public final String formatSpeed() {
            // 614.4 = 1024 * 0.6，即按 600ms 间隔换算为 KB/S
            float speed = (currentBytes - lastBytes) / 614.4F;
            if (speed < 1024.0F) {
                return formatText("%.1f KB/S", speed);
            } else {
                return formatText("%.1f M/S", speed / 1024.0F);
            }
        }
    }

    private String formatText(String format, Object... args) {
        // Uses the default locale, so the decimal separator follows the device setting.
        return String.format(Locale.getDefault(), format, args);
    }

    public static class RetryPolicy {

        public static final int MAX_RETRY_COUNT = 5;

        public int retryCount; // 重试次数记录

        private RetryPolicy() {}

        public boolean canRetry() {
            // Allows counts 0 through 5, which is six retries before it returns false.
            return retryCount <= MAX_RETRY_COUNT;
        }

        public void recordRetry() {
            // Called only from the download failure path.
            retryCount++;
        }
    }
}
