/*
 * Shows a non-cancelable download or update prompt whose title, body and button labels come from
 * the current static download model. A mandatory prompt takes the update texts and otherwise the
 * download texts, with the positive label switching to a "continue" string for a paused download.
 * Both buttons record an element name and report a click, and the positive one starts the download
 * through VendingDownloadController when a network is available. Clicked labels in the body or
 * card text reach onFinished, which opens the linked page full screen at most once per
 * CLICK_INTERVAL. An optional card with an image and foldable text is filled in initView.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.FoldUpArrow;
import com.mivaria.operate.component.HtmlJsFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class VendingAppDownloadDialog extends ActionDialog implements AlListener<String> {

    /**
     * Minimum gap in milliseconds between two label clicks that open a page.
     */
    public static final long CLICK_INTERVAL = 500L;
    /**
     * Time of the last handled label click; starting at 0 lets the first click through.
     */
    public long lastFinishedTime = 0L;

    /**
     * Uses a caller-supplied builder but forces this dialog's layout, medium width and
     * non-cancelable mode onto it.
     */
    public VendingAppDownloadDialog(Activity activity, AbsDialog.Builder builder, String contentText) {
        super(activity, builder.layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false));
        contentRes = contentText;
        setOwnerActivity(activity);
    }

    /**
     * Body text for initView; when empty, initView falls back to the download content.
     */
    public final String contentRes;

    public VendingAppDownloadDialog(final Activity activity, final UrlProjection projection, final boolean isMandatory) {
        super(activity, buildDownloadBuilder(activity, projection, isMandatory));
        // isMandatory picks the update content, otherwise the download content.
        contentRes = isMandatory ? currentModel().updateText.content : currentModel().downloadText.content;
        setOwnerActivity(activity);
    }

    /**
     * Static because it runs before super; all texts are read from the model at build time, and
     * the positive label follows mandatory first, then paused status, then the plain download
     * text.
     */
    private static AbsDialog.Builder buildDownloadBuilder(final Activity activity, final UrlProjection projection, final boolean isMandatory) {
        return new AbsDialog.Builder().layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false)
                .title(isMandatory ? VendingAppDownload.getCurrentModel().updateText.title : VendingAppDownload.getCurrentModel().downloadText.title)
                .negativeButton(isMandatory ? VendingAppDownload.getCurrentModel().updateText.negativeText : VendingAppDownload.getCurrentModel().downloadText.negativeText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The paused status is checked at click time, so the reported element is
                        // "download later" for a paused download and "cancel" otherwise.
                        EventId.EventAttribute.elementName = Res.getString(Res.string(projection.status() == DownloadManager.STATUS_PAUSED ?
                                "thee_ope_event_id_vending_app_download_pop_download_later"
                                : "thee_ope_event_id_update_click_cancel"));
                        EventReport.reportClick();
                    }
                })
                .positiveButton(isMandatory ? VendingAppDownload.getCurrentModel().updateText.positiveText :
                        (projection.status() == DownloadManager.STATUS_PAUSED ? Res.getString(Res.string("thee_ope_vending_app_download_continue"))
                                : VendingAppDownload.getCurrentModel().downloadText.positiveText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Three outcomes: continue for a paused non-mandatory download, download
                        // for other non-mandatory ones, and "update now" for a mandatory one.
                        if (!isMandatory) {
                            EventId.EventAttribute.elementName = Res.getString(Res.string(projection.status() == DownloadManager.STATUS_PAUSED ?
                                    "thee_ope_event_id_vending_app_download_pop_download_continue"
                                    : "thee_ope_event_id_vending_app_download_pop_click_download"));
                        } else EventId.EventAttribute.elementName = Res.getString(Res.string("thee_ope_event_id_update_click_immediately"));
                        EventReport.reportClick();
                        try {
                            // Without a network only a toast appears and the dialog stays open for
                            // another try.
                            if (Device.noAvailableNetwork()) {
                                ActivityExt.toast(Res.string("thee_ope_vending_app_download_network_error_normal"));
                            } else {
                                VendingDownloadController.showDownloadStatus(activity, projection, null);
                                // Dismissed only after the status flow was started, so a throw
                                // above keeps this dialog visible with an error toast.
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {
                            AlLog.e(e," exception: %s",e.getMessage());
                            ActivityExt.toast(Res.string("thee_ope_vending_app_download_download_error_parameter"));
                        }
                    }
                });
    }

    private VendingAppDownloadModel currentModel() {
        return VendingAppDownload.getCurrentModel();
    }

    @Override
    public void initView() {
        AlignTextView contentText = (AlignTextView) findViewById(Res.id("thee_ope_box_download_dialog_content"));
        contentText.setAlignText(TextUtils.isEmpty(contentRes)
                ? currentModel().downloadText.content : contentRes, Res.color("thee_ope_color_de000000"), 2f, 14);
        // Label clicks in the body text are delivered to onFinished below.
        contentText.setOnALabelClick(this);
        if (AlText.nonEmpty(currentModel().cardImageUrl, currentModel().cardText)) {
            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView cardImage = (NetworkImageView) findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            NetworkImageLoader.newInstance(3)
                    .url(currentModel().cardImageUrl)
                    .extraHeaders("referer", "https://sdk.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(cardImage);
            final AlignTextView cardContent = (AlignTextView) findViewById(Res.id("thee_ope_box_download_dialog_card_content"));
            cardContent.setAlignText(currentModel().cardText, Res.color("thee_ope_color_bind_skip"), 2f, 11);
            cardContent.setOnALabelClick(this);
            if (currentModel().cardFoldable) {
                final LinearLayout linearLayout = (LinearLayout) findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardContent.getLayoutParams();
                // The folded height is 34 dp converted to pixels, applied before the arrow is
                // shown.
                params.height = Res.dip2px(34f);
                linearLayout.setLayoutParams(params);
                FoldUpArrow arrow = (FoldUpArrow) findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                arrow.setVisibility(View.VISIBLE);
                // folded shows a fixed height, unfolded wraps the content
                arrow.setCheckChangeListener((buttonView, isChecked) -> {
                    if (!isChecked) {
                        params.height = Res.dip2px(34f);
                    } else {
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    linearLayout.setLayoutParams(params);
                });
                // The card starts folded, matching the fixed height set above.
                arrow.setCheck(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Because the dialog is not cancelable the default back handling does not close it, so it
        // is dismissed explicitly.
        dismiss();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        long currentTimeMillis = System.currentTimeMillis();
        // ignore repeated clicks
        if (currentTimeMillis - lastFinishedTime < CLICK_INTERVAL) {
            return;
        }
        String customTitle = null;
        if (result.data().contains("&android-custom-title=")) {
            customTitle = result.data().substring(result.data().indexOf("&android-custom-title="))
                    .replace("&android-custom-title=", "");
        }
        HtmlFragment.Creator()
                .clazz(HtmlJsFullScreenFragment.class)
                .navigation(customTitle == null ? 1 : 0)
                .title(customTitle)
                .url(customTitle == null ? result.data()
                        : result.data().replace("&android-custom-title=" + customTitle, ""))
                .start(getOwnerActivity(), OperateActivity.class);
        // Updated only after a page was started, so dropped clicks do not extend the waiting
        // window.
        lastFinishedTime = currentTimeMillis;
    }

    public static void reportEvent(int eventType, String eventName) {
    }

    @Override
    public void show() {
        super.show();
        // Reported after super.show so the show event follows the dialog actually appearing.
        EventReport.reportShow();
    }

}
