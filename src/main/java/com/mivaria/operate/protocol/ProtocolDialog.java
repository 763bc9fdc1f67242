/*
 * Shows an agreement dialog built from a ProtocolModel.AgreementEntity, with HTML button labels
 * and scrollable read text. Each button stores its agreement action attribute and then calls
 * handleAction with the entity's func string. handleAction reports the policy click and then
 * either dismisses and notifies finishListener, or only shows a toast. Cancel yields AlResult code
 * 1, quit yields code 5, and ok yields AlResult.OK, but ok only proceeds when AlChecker reports a
 * valid network. Label taps in the title, content or read text go to ALabelSupport.
 */
package com.mivaria.operate.protocol;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;

class ProtocolDialog extends ActionDialog implements AlListener<String> {

    public final ProtocolModel.AgreementEntity agreement;

    public ProtocolDialog(Activity activity, ProtocolModel.AgreementEntity agreement, String eventTag, AlListener<Void> finishListener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_login_protocol_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(TextUtils.isEmpty(agreement.cancelButtonName) ? null : Html.fromHtml(agreement.cancelButtonName), (dialog, which) -> {
                    // The attribute is set before handleAction because handleAction's first step
                    // reports the policy click.
                    EventId.EventAttribute.policyAction = Res.getString(Res.string("thee_ope_event_id_policy_click_cancel"));
                    handleAction(dialog, agreement.cancelButtonFunc, eventTag, finishListener);
                }).positiveButton(TextUtils.isEmpty(agreement.okButtonName) ? null : Html.fromHtml(agreement.okButtonName), (dialog, which) -> {
                    EventId.EventAttribute.policyAction = Res.getString(Res.string("thee_ope_event_id_policy_click_agree"));
                    handleAction(dialog, agreement.okButtonFunc, eventTag, finishListener);
                }));
        setOwnerActivity(activity);
        this.agreement = agreement;
    }

    @Override
    public void initViews() {
        MaxHeightScrollView msvRead = (MaxHeightScrollView) findViewById(Res.id("thee_ope_login_protocol_id_msv_read"));
        // Converts 70 dp to pixels for the read area's height cap, and the int cast truncates. For
        // example, a density of 2.75 gives 192.5, which is stored as 192.
        int multiplying = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Res.resource().getDisplayMetrics());
        msvRead.setMaxHeightIntValue(multiplying);
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_content"));
        AlignTextView atvRead = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_read"));
        atvTitle.setAlignText(agreement.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvContent.setAlignText(agreement.content, Res.color("thee_ope_color_333333"), 4.0f, 14);
        atvRead.setAlignText(agreement.readText, Res.color("thee_ope_color_666666"), 4.0f, 14);
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvRead.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }

    /**
     * Runs on every focus change, whether gained or lost. Each call hides the placeholder and
     * posts a new delayed show, so quick focus changes queue several posts.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View placeholder = findViewById(Res.id("thee_ope_login_protocol_id_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(() -> placeholder.setVisibility(View.VISIBLE), 500);
    }

    /**
     * The report comes first for every action. A null action throws NullPointerException in the
     * String switch. An action matching no case is still reported, but the dialog stays open and
     * finishListener is not called.
     */
    public static void handleAction(DialogInterface dialog, String action, String eventTag, AlListener<Void> finishListener) {
        EventReport.reportPolicyClick(eventTag);
        switch (action) {
            case ProtocolModel.AgreementEntity.ACTION_CANCEL:
                dialog.dismiss();
                // Disagreement is reported to the caller as a failed result with code 1 and the
                // disagreement message.
                finishListener.onFinished(new AlResult<>(1, false, Res.string("thee_ope_account_login_disagreement")));
                break;
            case ProtocolModel.AgreementEntity.ACTION_OK:
                // Without a valid network, ok only shows a toast and leaves the dialog open, so
                // the user can retry.
                if (AlChecker.isNetworkValid()) {
                    dialog.dismiss();
                    // This trace call passes empty strings for the first and third arguments,
                    // while the upgrade dialog passes the entity's id and version.
                    ProtocolTrace.trace("", "2", "");
                    finishListener.onFinished(AlResult.OK);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
            case ProtocolModel.AgreementEntity.ACTION_QUIT_GAME:
                dialog.dismiss();
                // Quit is reported to the caller as a failed result with code 5, and the caller
                // decides what to do with it.
                finishListener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
                break;
        }
    }
}
