/*
 * Shows the protocol text from an AuthDialogEntity.ProtocolEntity and reports acceptance to its
 * listener. initViews fills the title and content, whose tapped label links reach onFinished. It
 * also sets up an optional close icon and an accept button, each of which reports its own event.
 * Only accepting notifies the listener; closing just dismisses the dialog.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * @描述：实名认证协议弹窗
 */

class AuthCheckProtocolDialog extends AbsDialog implements AlListener<String> {

    public final AuthDialogEntity.ProtocolEntity protocolEntity;
    public final AlListener<Void> listener;

    public AuthCheckProtocolDialog(Activity activity, AuthDialogEntity.ProtocolEntity protocolEntity, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_check_protocol_dialog"))
                .width(Res.dimen("thee_ope_account_accept_dialog_width")));
        setOwnerActivity(activity);
        this.protocolEntity = protocolEntity;
        this.listener = listener;
    }

    @Override
    public void initButtons() {
        // The base button setup is replaced by initLayout; this dialog's own controls are wired in
        // initViews.
        initLayout();
    }

    @Override
    public void initViews() {
        ImageView closeIv = findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_iv_close"));
        AlignTextView titleTv = findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_atv_title"));
        AlignTextView contentTv = findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_atv_content"));
        TextView acceptTv = findViewById(Res.id("thee_ope_anti_auth_check_protocol_id_tv_accept"));

        // The close icon appears only for a closable protocol. Tapping it reports the cancel event
        // and dismisses without calling the listener.
        closeIv.setVisibility(protocolEntity.isClosable() ? View.VISIBLE : View.GONE);
        closeIv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_protocol_cancel")));
                AuthCheckProtocolDialog.this.dismiss();
            }
        });
        titleTv.setAlignText(protocolEntity.getTitle(), Res.color("thee_ope_color_de000000"), 4.5f, 16);
        titleTv.setOnALabelClick(this);
        contentTv.setAlignText(protocolEntity.getContent(), Res.color("thee_ope_color_de000000"), 3f, 12);
        contentTv.setOnALabelClick(this);
        acceptTv.setText(protocolEntity.getAcceptText());
        // An empty accept text hides the accept button.
        acceptTv.setVisibility(TextUtils.isEmpty(protocolEntity.getAcceptText()) ? View.GONE : View.VISIBLE);
        // Accept reports the confirm event and notifies the listener with OK before dismissing, so
        // the listener runs while the dialog is still showing.
        acceptTv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_protocol_confirm")));
                listener.onFinished(AlResult.OK);
                AuthCheckProtocolDialog.this.dismiss();
            }
        });
    }

    /**
     * Tapped label links from the title or content arrive here and are opened with the owner
     * activity set in the constructor.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLink(getOwnerActivity(), result.data());
    }


}
