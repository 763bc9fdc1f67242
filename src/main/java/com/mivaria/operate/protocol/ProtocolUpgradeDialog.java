/*
 * Presents a protocol update notice from a ProtocolUpgradeEntity.
 * ProtocolUpgradeModel.checkUpgrade creates this dialog after a successful request. The dialog and
 * its label handling both use OperateProvider's current activity instead of an owner activity.
 * Each button passes the entity's func string to handleAction. Agreeing requires a valid network;
 * it marks the protocol agreed, reports, notifies finishListener with OK and then traces the
 * entity's id and version. Cancel and quit dismiss and notify with codes 1 and 5.
 */
package com.mivaria.operate.protocol;

import android.content.DialogInterface;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;

class ProtocolUpgradeDialog extends ActionDialog implements AlListener<String> {

    public final ProtocolUpgradeModel.ProtocolUpgradeEntity upgradeEntity;

    public ProtocolUpgradeDialog(ProtocolUpgradeModel.ProtocolUpgradeEntity upgradeEntity, AlListener<Void> finishListener) {
        super(OperateProvider.getInstance().getActivity(), new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_protocol_upgrade_dialog"))
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(upgradeEntity.getCancelName(), (dialog, which) -> {
                    handleAction(dialog, upgradeEntity, upgradeEntity.getCancelFunc(), finishListener);
                }).positiveButton(upgradeEntity.getOkName(), (dialog, which) -> {
                    handleAction(dialog, upgradeEntity, upgradeEntity.getOkFunc(), finishListener);
                }));
        this.upgradeEntity = upgradeEntity;
    }

    @Override
    public void initViews() {
        MaxHeightScrollView msvRead = (MaxHeightScrollView) findViewById(Res.id("thee_ope_protocol_upgrade_id_msv_read"));
        // The read area is hidden, so only the title and content are shown.
        msvRead.setVisibility(View.GONE);
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_protocol_upgrade_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(Res.id("thee_ope_protocol_upgrade_id_atv_content"));
        atvTitle.setAlignText(upgradeEntity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvContent.setAlignText(upgradeEntity.getContent(), Res.color("thee_ope_color_333333"), 4.0f, 14);
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        // The exposure event is sent each time views are initialised.
        EventReport.reportEvent("policy_update_popup_exposure");
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The provider's activity is looked up at tap time, so it may differ from the one the
        // dialog was created on.
        ALabelSupport.handleLabelClick(OperateProvider.getInstance().getActivity(), result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change hides the placeholder and shows it again 500 ms later, as in
        // ProtocolDialog.
        final View placeholder = findViewById(Res.id("thee_ope_protocol_upgrade_id_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(() -> placeholder.setVisibility(View.VISIBLE), 500);
    }

    /**
     * The okFunc parameter receives either button's func. A null value throws NullPointerException
     * in the switch. An unmatched value does nothing: there is no report and no callback.
     */
    public static void handleAction(DialogInterface dialog, ProtocolUpgradeModel.ProtocolUpgradeEntity entity, String okFunc,
                                    AlListener<Void> finishListener) {
        switch (okFunc) {
            case ProtocolUpgradeModel.ProtocolUpgradeEntity.ACTION_OK:
                if (AlChecker.isNetworkValid()) {
                    // Agreement is marked before dismiss and before the callback, and the trace
                    // runs only after finishListener has returned.
                    ProtocolTrace.markAgreed();
                    dialog.dismiss();
                    EventReport.reportUpgradeClick(Res.getString(Res.string("thee_ope_event_id_policy_click_agree")));
                    finishListener.onFinished(AlResult.OK);
                    ProtocolTrace.trace(entity.getId(), "1", entity.getVersion());
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
            case ProtocolUpgradeModel.ProtocolUpgradeEntity.ACTION_CANCEL:
                dialog.dismiss();
                // The cancel report is sent after dismiss but before the caller learns of the
                // disagreement (code 1).
                EventReport.reportUpgradeClick(Res.getString(Res.string("thee_ope_event_id_policy_click_cancel")));
                finishListener.onFinished(new AlResult<>(1, false, Res.string("thee_ope_account_login_disagreement")));
                break;
            case ProtocolUpgradeModel.ProtocolUpgradeEntity.ACTION_QUIT_GAME:
                dialog.dismiss();
                // Quit sends no upgrade click report, unlike ok and cancel.
                finishListener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
                break;
        }
    }
}
