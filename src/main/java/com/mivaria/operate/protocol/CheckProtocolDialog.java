/*
 * Shows a login-time dialog that asks the user to accept the protocol text in a ProtocolEntity.
 * The dialog has a title, a tip chosen by loginType and an optional accept button. initViews binds
 * the views. Tapping close reports the close action and dismisses without calling finishListener.
 * Tapping accept reports the agree action, passes AlResult.OK to finishListener and then
 * dismisses. Label taps in the title or tip text come back through onFinished, which passes the
 * label data and the owner activity to ALabelSupport. Both click paths write shared static
 * EventId.EventAttribute fields before reporting.
 */
package com.mivaria.operate.protocol;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.ProtocolEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 登录协议检查弹窗
 */
public class CheckProtocolDialog extends AbsDialog implements AlListener<String> {

    public final ProtocolEntity protocolEntity;
    public final String loginType;
    public final AlListener<Void> finishListener;

    public CheckProtocolDialog(Activity activity, ProtocolEntity entity, String loginType, AlListener<Void> finishListener) {
        super(activity, new AbsDialog.Builder().cancelable(true)
                .layout(Res.layout("thee_ope_account_check_protocol_dialog"))
                .width(Res.dimen("thee_ope_account_accept_dialog_width")));
        // onFinished reads getOwnerActivity, so the owner must be set here for label taps to have
        // an activity to act on.
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(false);
        this.protocolEntity = entity;
        this.loginType = loginType;
        // finishListener is called only from the accept button, so a caller that opens this dialog
        // gets no callback when the user closes it.
        this.finishListener = finishListener;
    }

    @Override
    public void setupContent() {
        setupLayout();
    }

    @Override
    public void initViews() {
        ImageView ivClose = (ImageView) findViewById(Res.id("thee_ope_account_check_protocol_id_iv_close"));
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_account_check_protocol_id_atv_title"));
        AlignTextView atvTips = (AlignTextView) findViewById(Res.id("thee_ope_account_check_protocol_id_atv_tips"));
        TextView tvAccept = (TextView) findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept"));

        ivClose.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The static action attribute is written before reportLoginDialogClick, so the
                // report made right after sees the close action.
                EventId.EventAttribute.loginDialogAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_close"));
                EventReport.reportLoginDialogClick();
                dismiss();
            }
        });
        atvTitle.setAlignText(protocolEntity.getTitle(),
                Res.color("thee_ope_color_de000000"), 4.5f, 18);
        // Registering this dialog as the label listener sends taps on labels inside the title to
        // onFinished.
        atvTitle.setOnALabelClick(this);
        //按登录方式显示对应的协议提示
        switch (loginType) {
            case "quick":
                EventId.EventAttribute.loginDialogType = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                atvTips.setAlignText(protocolEntity.getQuickTips(),
                        Res.color("thee_ope_color_de000000"), 3.0f, 14);
                break;
            case "password":
                EventId.EventAttribute.loginDialogType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                atvTips.setAlignText(protocolEntity.getPasswordTips(),
                        Res.color("thee_ope_color_de000000"), 3.0f, 14);
                break;
            case "onekey":
                EventId.EventAttribute.loginDialogType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                atvTips.setAlignText(protocolEntity.getOnekeyTips(),
                        Res.color("thee_ope_color_de000000"), 3.0f, 14);
                break;
            case "phone":
                EventId.EventAttribute.loginDialogType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                atvTips.setAlignText(protocolEntity.getPhoneTips(),
                        Res.color("thee_ope_color_de000000"), 3.0f, 14);
                break;
            default:
                break;
        }
        atvTips.setOnALabelClick(this);
        tvAccept.setText(protocolEntity.getButtonText());
        // A null or empty button text hides the accept button. Close is then the only exit, and
        // finishListener is never called.
        tvAccept.setVisibility(TextUtils.isEmpty(protocolEntity.getButtonText()) ?
                View.GONE : View.VISIBLE);
        tvAccept.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.loginDialogAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_agree"));
                EventReport.reportLoginDialogClick();
                // The listener is notified before dismiss, so it runs while the dialog is still
                // showing.
                finishListener.onFinished(AlResult.OK);
                dismiss();
            }
        });
    }

    /**
     * Receives the data of a label tapped in the title or tips view and forwards it with the owner
     * activity.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }
}
