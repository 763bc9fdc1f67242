/*
 * Shows a non-cancelable prompt to download or upgrade the app. Its title, button labels and tip
 * text come from the config model's download or upgrade section, chosen by the patch flag. The
 * positive button checks for a network and hands the projection to DownloadDialogController, and
 * closes this prompt only when that succeeds. Both buttons set the popup element name before
 * reporting a click event, and each show reports an exposure. initView renders the tip with
 * PromptAlignTextHelper and, when configured, a logo card whose links open a full-screen HTML page
 * and whose height can be folded.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ActionDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

public class PromptDialog extends ActionDialog {
    /**
     * Tip text for the content view; setTipForTextView falls back to the download section's tips
     * when this is empty.
     */
    public final String tips;

    public PromptDialog(final Activity activity, final UrlProjection projection, boolean patch) {
        // The static downloadModel() is used inside the super(...) arguments because instance
        // methods cannot be called before the superclass constructor has run.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false)
                .title((patch ? downloadModel().upgradeModel : downloadModel().downloadModel).title)
                .negativeButton((patch ? downloadModel().upgradeModel : downloadModel().downloadModel).firstButtonName,
                        (dialog, which) -> {
                            dialog.dismiss();
                            // When projection.status() is 4 the "later" label is reported;
                            // otherwise the cancel label is reported.
                            ImplEventId.EventAttribute.popupElementName = projection.status() == 4 ? DLLRes.getString(Res.string("thee_ope_impl_event_id_vending_app_download_pop_download_later")) : DLLRes.getString(Res.string("thee_ope_speed_exit_cancel"));
                            ImplEventReport.reportDownloadPopupClick();
                        })
                .positiveButton(projection.status() == 4 ? DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_continue")) : (patch ? downloadModel().upgradeModel : downloadModel().downloadModel).secondButtonName,
                        (dialog, which) -> {
                            ImplEventId.EventAttribute.popupElementName = projection.status() == 4 ? DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_continue")) : (patch ? DLLRes.getString(Res.string("thee_ope_impl_event_id_vending_app_download_pop_click_upgrade")) : DLLRes.getString(Res.string("thee_ope_impl_event_id_vending_app_download_pop_click_download")));
                            ImplEventReport.reportDownloadPopupClick();
                            try {
                                // With no network a toast is shown and the prompt stays open. It
                                // is dismissed only after the download dialog is shown; an
                                // exception also leaves it open, with an error toast.
                                if (Device.noAvailableNetwork()) {
                                    DLLToast.show(Res.string("thee_ope_impl_vending_app_download_network_error_normal"));
                                } else {
                                    DownloadDialogController.showDownloadDialog(activity, projection);
                                    dialog.dismiss();
                                }
                            } catch (Throwable t) {
                                AlLog.e(t, " exception: %s", t.getMessage());
                                DLLToast.show(Res.string("thee_ope_impl_vending_app_download_download_error_parameter"));
                            }
                        }));
        // Once super has returned, the instance getter reads the same section again to get the
        // tips.
        this.tips = (patch ? getDownloadModel().upgradeModel : getDownloadModel().downloadModel).tips;
        setOwnerActivity(activity);
    }

    @Override
    public void initView() {
        TextView contentTextView = findViewById(Res.id("thee_ope_impl_box_download_dialog_content"));
        PromptAlignTextHelper ptHelper = new PromptAlignTextHelper(contentTextView);
        setTipForTextView(contentTextView, ptHelper);
        // The card appears only when AlText.nonEmpty accepts both the logo and the card text.
        if (AlText.nonEmpty(getDownloadModel().logo, getDownloadModel().card)) {
            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView networkImageView = findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            // Loads the logo with a referer header, using the same placeholder drawable while
            // loading and on error.
            NetworkImageLoader.newInstance(3)
                    .url(getDownloadModel().logo)
                    .extraHeaders("referer","https://sdk.vendor.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(networkImageView);
            final TextView cardContentTextView = findViewById(Res.id("thee_ope_impl_box_download_dialog_card_content"));
            PromptAlignTextHelper _ptHelper = new PromptAlignTextHelper(cardContentTextView);
            setCardContentForTextView(_ptHelper);
            // Without foldUp, the card text keeps its layout height and no fold control is shown.
            if (getDownloadModel().foldUp) {
                final LinearLayout card_content_ll = findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                // The text view's LayoutParams object is applied to the container and then mutated
                // by the listener below. The listener switches it between 34 dip when unchecked
                // and WRAP_CONTENT when checked, then reapplies it so the change takes effect.
                final LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) cardContentTextView.getLayoutParams();
                int defaultHeight = DLLRes.dip2px(34f);
                lineParams.height = defaultHeight;
                card_content_ll.setLayoutParams(lineParams);
                LinearLayout fold_check = findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                fold_check.setVisibility(View.VISIBLE);
                PromptAccordionHelper helper = new PromptAccordionHelper(fold_check);
                helper.setOnCheckedListener((buttonView, isChecked) -> {
                    if (!isChecked) {
                        lineParams.height = defaultHeight;
                    } else {
                        lineParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    card_content_ll.setLayoutParams(lineParams);
                });
                helper.setCheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_checked")));
                helper.setUncheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_uncheck")));
                // Starts folded: unchecked matches the 34 dip height set just above.
                helper.setChecked(false);
            }
        }
    }

    private void setTipForTextView(TextView textView, PromptAlignTextHelper ptHelper) {
        // Uses 14 sp text with 2 dip extra line spacing. Links in the tip go to an empty listener,
        // so tapping them has no effect.
        ptHelper.update(TextUtils.isEmpty(tips) ? getDownloadModel().downloadModel.tips : tips, Res.color("thee_ope_impl_color_de000000"), 2f, 14);
        ptHelper.setListener(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> liquid) {
            }
        });
    }

    private void setCardContentForTextView(PromptAlignTextHelper ptHelper) {
        // Card text is 11 sp with 2 dip extra line spacing.
        ptHelper.update(getDownloadModel().card, Res.color("thee_ope_impl_color_bind_skip"), 2f, 11);
        ptHelper.setListener(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> liquid) {
                // A tapped link's URL opens in a full-screen HTML fragment inside an activity,
                // with both classes looked up by name at run time. If either class is missing or
                // the start fails, the exception is caught and the tap does nothing.
                try {
                    Class<? extends AbsActivity> activityClass = Class.forName("com.mivaria.operate.component.OperateActivity").asSubclass(AbsActivity.class);
                    Class<? extends HtmlFragment> clazz = Class.forName("com.mivaria.operate.component.HtmlJsFullScreenFragment").asSubclass(HtmlFragment.class);
                    HtmlFragment.Creator()
                            .clazz(clazz)
                            .navigation(1)
                            .url(liquid.data())
                            .start(getOwnerActivity(), activityClass);
                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * Static so the constructor can call it before super. Like getDownloadModel, it reads the
     * config fresh from the provider on every call.
     */
    public static VendingAppDownloadModel downloadModel() {
        return ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel;
    }

    public final VendingAppDownloadModel getDownloadModel() {
        return ImplOpeProvider.getInstance().getConfigModel().vendingApp.downloadModel;
    }

    @Override
    public void onBackPressed() {
        // Dismissing after super closes the dialog on Back even though the builder sets
        // cancelable(false).
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Reported after super.show, on every call to show.
        ImplEventReport.reportDownloadPopupExposure();
    }

    /**
     * Lets a caller supply its own builder and tip. Layout, width and non-cancelable are forced
     * onto that builder, and no buttons are added here.
     */
    public PromptDialog(Activity activity, AbsDialog.Builder builder, String tips) {
        super(activity, builder
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false));
        this.tips = tips;
        setOwnerActivity(activity);
    }
}
