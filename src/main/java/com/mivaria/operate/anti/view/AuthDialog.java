/*
 * Collects a name and an ID number in a popup built from an AuthDialogEntity and sends them to
 * AuthModel.submit. initViews fills the texts and wires the rows and buttons from the entity.
 * commit validates through checkInput and may first route through a protocol confirmation popup.
 * submit then turns the server answer into one of three outcomes: onVerified, submitAction or a
 * toast. Taps on labels in the title and tip come back to this dialog as an AlListener and are
 * opened by ALabelSupport, and the owner activity set in the constructor anchors every later popup
 * and label.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.anti.AuthModel;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.regex.Pattern;

/**
 * 实名认证弹窗：姓名、身份证号与协议勾选，提交后由 onVerified 重新检查防沉迷状态。
 */
public class AuthDialog extends DelayedCloseDialog implements AlListener<String> {
    /** Code of a submit answer that hands on to the submit button's action (e.g. manual review). */
    public static final int CODE_SUBMIT_ACTION = 2;
    /**
     * Upper bound on the trimmed name's length in UTF-16 chars; a 21-character name fails
     * checkInput.
     */
    public static final int NAME_MAX = 20;
    /**
     * Matched against the whole string: 17 digits, then one digit or X/x. commit upper-cases the
     * ID first, so "12345678901234567x" passes as "...X", while a 17-digit input fails.
     */
    public static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dXx]");

    /**
     * Source of every text and of the choice of which rows and buttons are shown.
     */
    public final AuthDialogEntity entity;
    public final AlListener<Dialog> onVerified;
    public final View.OnClickListener cancelListener;
    public final View.OnClickListener confirmListener;
    public final AlListener<Dialog> submitAction;
    /**
     * The three input views are looked up in initViews and stay null before it, so commit works
     * only after the layout has been bound.
     */
    public EditText nameEdit;
    public EditText idEdit;
    public CheckBox protocolBox;

    public AuthDialog(Activity activity, AuthDialogEntity entity, AlListener<Dialog> onVerified,
                      View.OnClickListener cancelListener, View.OnClickListener confirmListener,
                      AlListener<Dialog> submitAction) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_dialog"))
                .width(Res.dimen("thee_dialog_width_medium")));
        // Outside taps do not close the popup, so the user leaves only through its buttons or a
        // verified answer.
        setCanceledOnTouchOutside(false);
        // getOwnerActivity is used later for the progress popup, the protocol popup and label
        // clicks, so it must be set here.
        setOwnerActivity(activity);
        this.entity = entity;
        this.onVerified = onVerified;
        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
        this.submitAction = submitAction;
    }

    @Override
    public void initViews() {
        AlignTextView title = (AlignTextView) findViewById(Res.id("thee_ope_anti_auth_id_atv_title"));
        // The title is 16 sp with 4.5 dp extra line spacing, the tip below 12 sp with 3 dp;
        // passing this routes their label taps to onFinished.
        title.setAlignText(entity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        title.setOnALabelClick(this);
        AlignTextView tip = (AlignTextView) findViewById(Res.id("thee_ope_anti_auth_id_atv_tip"));
        tip.setAlignText(entity.getTip(), Res.color("thee_ope_color_999999"), 3f, 12);
        tip.setOnALabelClick(this);

        nameEdit = (EditText) findViewById(Res.id("thee_ope_anti_auth_id_edt_name"));
        nameEdit.setHint(Res.string("thee_ope_anti_bind_name_hint"));
        // Reports an input event each time the field gains focus, not once per dialog.
        nameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_input")));
            }
        });
        idEdit = (EditText) findViewById(Res.id("thee_ope_anti_auth_id_edt_identify"));
        idEdit.setHint(Res.string("thee_ope_anti_bind_id_hint"));
        idEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_other_input")));
            }
        });

        protocolBox = (CheckBox) findViewById(Res.id("thee_ope_anti_auth_id_cb_protocol"));
        View protocolRow = findViewById(Res.id("thee_ope_anti_auth_id_ll_protocol"));
        // Without a protocol the row is hidden and commit skips the protocol check. With one, the
        // exposure event is reported when the views are built and the title is shown as html.
        if (entity.getProtocol() == null) {
            protocolRow.setVisibility(View.GONE);
        } else {
            EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_protocol_exposure")));
            ((TextView) findViewById(Res.id("thee_ope_anti_auth_id_protocol"))).setText(Html.fromHtml(entity.getProtocol().getTitle()));
            // Only checking the box reports an event; unchecking reports nothing.
            protocolBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    EventReport.onEvent(Res.getString(Res.string("thee_ope_event_id_real_name_protocol_checked")));
                }
            });
        }

        View account = findViewById(Res.id("thee_ope_anti_auth_id_ll_account"));
        // The account row is shown only with a non-empty cancel text, and tapping it runs
        // cancelListener directly.
        if (TextUtils.isEmpty(entity.getCancelButton().getText())) {
            account.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(Res.id("thee_ope_anti_auth_id_tv_account"))).setText(Html.fromHtml(entity.getCancelButton().getText()));
            account.setOnClickListener(cancelListener);
        }
        View close = findViewById(Res.id("thee_ope_anti_auth_id_iv_close"));
        // The close icon is visible only when the confirm button's action is non-empty, and
        // tapping it runs confirmListener.
        close.setVisibility(TextUtils.isEmpty(entity.getConfirmButton().getAction()) ? View.GONE : View.VISIBLE);
        close.setOnClickListener(confirmListener);

        TextView commit = (TextView) findViewById(Res.id("thee_ope_anti_auth_id_tv_commit"));
        // An empty submit text keeps the text set in the layout.
        if (!TextUtils.isEmpty(entity.getSubmitButton().getText())) {
            commit.setText(Html.fromHtml(entity.getSubmitButton().getText()));
        }
        commit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                commit();
            }
        });
    }

    /**
     * Checks the input first (a toast names the first fault), then the protocol, then submits.
     */
    public final void commit() {
        String name = nameEdit.getText().toString().trim();
        String idCard = idEdit.getText().toString().trim().toUpperCase();
        // checkInput gives 0 or the string resource of the first fault; the toast shows that
        // string and nothing is sent.
        int error = checkInput(name, idCard);
        if (error != 0) {
            ActivityExt.toast(error);
            return;
        }
        // With the box unchecked, AuthCheckProtocolDialog opens. When it reports back, the box is
        // checked and the name and ID captured at this tap are submitted, so edits made meanwhile
        // are not sent.
        if (entity.getProtocol() != null && !protocolBox.isChecked()) {
            new AuthCheckProtocolDialog(getOwnerActivity(), entity.getProtocol(), result -> {
                protocolBox.setChecked(true);
                submit(name, idCard);
            }).show();
            return;
        }
        submit(name, idCard);
    }

    /**
     * @return 0 when the name and ID number are well formed, else the string of the first fault
     */
    public static int checkInput(String name, String idCard) {
        // Checks run in order and the first failure wins: empty name, long name, empty ID,
        // malformed ID. Example: name "A" with ID "123" returns the ID-format string, while an
        // empty name with the same ID returns the name placeholder.
        if (TextUtils.isEmpty(name)) {
            return Res.string("thee_ope_anti_bind_name_placeholder");
        }
        if (name.length() > NAME_MAX) {
            return Res.string("thee_ope_anti_real_name_max");
        }
        if (TextUtils.isEmpty(idCard)) {
            return Res.string("thee_ope_anti_bind_id_hint");
        }
        if (!ID_CARD.matcher(idCard).matches()) {
            return Res.string("thee_ope_anti_id_card_max");
        }
        return 0;
    }

    public final void submit(String name, String idCard) {
        // The progress popup is dismissed first thing in the callback, whatever the outcome.
        final ProgressDialog progress = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
        AuthModel.submit(name, idCard, result -> {
            progress.dismiss();
            // Success is checked before the code, so CODE_SUBMIT_ACTION applies only to
            // unsuccessful answers. Both listeners receive AlResult.OK carrying this dialog, so
            // they can dismiss it; DelayedCloseDialog delays that close.
            if (result.success()) {
                onVerified.onFinished(new AlResult<Dialog>(AlResult.OK, AuthDialog.this));
            } else if (result.code() == CODE_SUBMIT_ACTION) {
                submitAction.onFinished(new AlResult<Dialog>(AlResult.OK, AuthDialog.this));
            } else {
                // Any other failure leaves the dialog open and shows the server's message.
                ActivityExt.toast(result.message());
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The href of a label tapped in the title or tip is opened against the owner activity.
        ALabelSupport.handleClick(getOwnerActivity(), result.data());
    }
}
