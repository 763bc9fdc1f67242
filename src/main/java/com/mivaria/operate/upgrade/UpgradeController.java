/*
 * Builds and shows the upgrade dialog for an UpgradeModel and records reporting attributes.
 * showUpgrade uses UpgradeDialog for non-store upgrades, and MixedDialog or VendingAppDialog for
 * store upgrades depending on whether the store app is installed. Otherwise it uses an error
 * confirm dialog, then attaches the caller's dismiss listener and reports the show.
 * VendingAppDialog lays out the message, APK size and buttons, and its positive button hands the
 * owner activity to VendingAppAction. Forced upgrades block cancelling and need a double back
 * press to leave.
 */
package com.mivaria.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.Locale;

/* default */ class UpgradeController {

    public UpgradeController() {}

    public static void showUpgrade(final UpgradeModel model, DialogInterface.OnDismissListener listener) {
        AlLog.v("[Upgrade] %s, %s, %s, %s",
                model.getApkUrl(), model.isVendingAppUpgrade(), model.isVendingAppButtonVisible(), model.getUrl());
        Activity activity;
        activity = OperateProvider.getInstance().getActivity();
        // Static report attributes are filled before the dialog opens so the show and click
        // reports read current values.
        EventAttribute.updateType = Res.getString(model.isCompel() ? Res.string("thee_ope_event_id_update_type_compel") : Res.string("thee_ope_event_id_update_type_not_compel"));

        Dialog dialog;
        if (model.isNotVendingAppUpgrade()) {
            dialog = new UpgradeDialog(activity, model);
            EventAttribute.updateItemType = Res.getString(Res.string("thee_ope_event_id_update_item_type_inner"));
        } else if (model.isMixedUpgrade()) {
            dialog = new MixedDialog(activity, model);
            EventAttribute.updateItemType = Res.getString(Res.string("thee_ope_event_id_update_item_type_inner"));
        } else if (model.isVendingAppUpgradeType()) {
            dialog = new VendingAppDialog(activity, model);
            EventAttribute.updateItemType = Res.getString(Res.string("thee_ope_event_id_update_item_type_vending_app"));
        } else {
            // Fallback when none of the three model checks matches: a single-button error dialog.
            dialog = createConfirmDialog(activity);
        }
        // The caller's listener goes on whichever dialog was built, the fallback included.
        dialog.setOnDismissListener(listener);
        dialog.show();
        EventReport.updateDialogShow();
    }

    public static Dialog createConfirmDialog(Activity activity) {
        // The only button just dismisses, which still fires the listener attached in showUpgrade.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("thee_ope_upd_check_error_unknown"))
                .positiveButton(Res.string("thee_action_confirm"),
                        (dialog, which) -> dialog.dismiss());
        return new ConfirmDialog(activity, builder);
    }

    /**
     * Same layout and behaviour as VendingAppDialog, used when the store app is not installed;
     * only the positive button binding is overridden.
     */
    public static class MixedDialog extends UpgradeController.VendingAppDialog {

        public MixedDialog(Activity activity, UpgradeModel model) {
            super(activity, model);
        }

        @Override
        public void bindPositiveButton() {
            TextView positiveButton = findViewById(Res.id("thee_id_tv_positive"));
            positiveButton.setText(Res.string("thee_ope_upd_check_external_update"));
            positiveButton.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    // Report attributes are set before updateDialogClick so the report carries
                    // this button's label and the download source.
                    EventAttribute.buttonText = positiveButton.getText().toString();
                    EventReport.updateDialogClick();
                    EventAttribute.downloadSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));
                    new VendingAppAction().setGameDetailIntent()
                            .setExternalTraceRes(Res.string("thee_ope_upd_check_external_update_trace")).startOrDownload(getOwnerActivity());
                }
            });
        }
    }

    public static class VendingAppDialog extends AbsDialog {

        public UpgradeModel model;
        public static final long BACK_PRESS_INTERVAL_MS = 2000;
        public long lastBackPressTime = 0L;

        public VendingAppDialog(Activity activity, UpgradeModel model) {
            // Back-cancel is turned off for forced upgrades here and again in initViews.
            super(activity, new AbsDialog.Builder()
                    .layout(Res.layout("thee_ope_upgrade_dialog_redirect"))
                    .width(Res.dimen("thee_dialog_width_medium"))
                    .cancelable(!model.isCompel()));
            this.model = model;
            // Click handlers later pass getOwnerActivity() to startOrDownload, so the owner must
            // be set here.
            setOwnerActivity(activity);
        }

        @Override
        public void initViews() {
            setCancelable(!model.isCompel());
            // Tapping outside never closes the dialog, even for optional upgrades.
            setCanceledOnTouchOutside(false);
            setTitle(Res.getString(Res.string("thee_ope_upd_title"), model.getVersionName()));
            // The positive stub is always inflated; the negative button and divider appear only
            // for optional upgrades.
            inflateStub(Res.id("thee_id_stub_positive_container"));
            if (!model.isCompel()) {
                inflateStub(Res.id("thee_id_stub_negative_container"));
                inflateStub(Res.id("thee_id_stub_vertical_divider"));
                TextView negativeButton = findViewById(Res.id("thee_id_tv_negative"));
                negativeButton.setText(Res.string("thee_ope_upd_action_next_time"));
                negativeButton.setOnClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        EventAttribute.buttonText = negativeButton.getText().toString();
                        EventReport.updateDialogClick();
                        dismiss();
                    }
                });
            } else {
                TextView okButton = findViewById(Res.id("thee_id_tv_positive"));
                // With no negative button, the positive one takes the single-button background.
                okButton.setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
            }
            // Runs last, after the stubs are inflated, so findViewById can find the positive
            // button; subclasses override it.
            bindPositiveButton();
        }

        @Override
        public void bindData() {
            bindMessage();
            // Bytes to megabytes with one decimal in the default locale: 15728640 / 1048576 gives
            // "15.0M".
            String apkSize = String.format(Locale.getDefault(), "%.1fM", model.getApkSizeByte() / ApiUpgrade.BYTES_PER_MB);
            TextView tip = findViewById(Res.id("thee_ope_upd_tv_state"));
            tip.setVisibility(View.VISIBLE);
            // The size string is placed into the format resource and coloured with a
            // ForegroundColorSpan.
            tip.setText(AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"),
                    Pair.create(apkSize, new CharacterStyle[] {new ForegroundColorSpan(Res.getColor(Res.color("thee_ope_color_ff4f5b")))})));
        }

        public void bindMessage() {
            TextView message = findViewById(Res.id("thee_ope_upd_tv_message"));
            // CRLF breaks in the server text would collapse in Html.fromHtml, so they become <br/>
            // tags first.
            message.setText(Html.fromHtml(model.getUpgradeMsg().replaceAll("\r\n", "<br/>")));
        }

        public void bindPositiveButton() {
            TextView positiveButton = findViewById(Res.id("thee_id_tv_positive"));
            positiveButton.setText(Res.string("thee_ope_upd_check_external_update"));
            positiveButton.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    EventAttribute.buttonText = positiveButton.getText().toString();
                    EventReport.updateDialogClick();
                    EventAttribute.downloadSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));
                    new VendingAppAction().setGameDetailIntent()
                            .setExternalTraceRes(Res.string("thee_ope_upd_check_external_update_trace")).startOrDownload(getOwnerActivity());
                }
            });
        }

        @Override
        public void onBackPressed() {
            if (model.isCompel()) {
                long nowTimeMs = System.currentTimeMillis();
                // Forced upgrades need two presses within 2000 ms. A first press at 10000 shows a
                // toast and is recorded, a press at 11500 (1500 < 2000) dismisses, and one at
                // 12500 would toast again. lastBackPressTime starts at 0, so the first press
                // always toasts.
                if (nowTimeMs - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                    dismiss();
                    // After dismissing, the current provider activity opens the cloud quick flow
                    // with the upgrade trace, source and prompt resources.
                    Activity ownerActivity = OperateProvider.getInstance().getActivity();
                    ApiMain.openCloudQuick(ownerActivity, Res.string("thee_ope_cloud_quick_trace_upgrade"),
                            Res.string("thee_ope_cloud_quick_from_upgrade_redirect"),
                            Res.string("thee_ope_cloud_quick_prompt_upgrade"));
                } else {
                    ActivityExt.toast(Res.string("thee_ope_upd_force_hint"));
                    lastBackPressTime = nowTimeMs;
                }
            } else {
                // Optional upgrades keep the default back behaviour, and the dialog was built
                // cancelable for them.
                super.onBackPressed();
            }
        }
    }
}
