/*
 * Shows a popup for real-name info under manual review. Its title and tip are rich text whose
 * labels open through ALabelSupport, and it has up to two buttons taken from the entity.
 * bindButton does the hiding, html text and click wiring for both buttons, so each one appears
 * only when its entity text is non-empty. It shares AuthDialog's setup: owner activity kept,
 * outside taps ignored, delayed close from DelayedCloseDialog.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 实名信息人工审核中弹窗
 */
public class ManualCheckDialog extends DelayedCloseDialog implements AlListener<String> {
    /**
     * Supplies the title, tip and both button texts.
     */
    public final ManualCheckEntity entity;
    public final View.OnClickListener cancelListener;
    public final View.OnClickListener confirmListener;

    public ManualCheckDialog(Activity activity, ManualCheckEntity entity,
                             View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_manual_check_dialog"))
                .width(Res.dimen("thee_dialog_width_medium")));
        setCanceledOnTouchOutside(false);
        // getOwnerActivity is read in onFinished to open tapped labels.
        setOwnerActivity(activity);
        this.entity = entity;
        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    @Override
    public void initViews() {
        AlignTextView title = (AlignTextView) findViewById(Res.id("thee_ope_manual_id_atv_title"));
        title.setAlignText(entity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        title.setOnALabelClick(this);
        AlignTextView tip = (AlignTextView) findViewById(Res.id("thee_ope_manual_id_atv_tip"));
        tip.setAlignText(entity.getTip(), Res.color("thee_ope_color_999999"), 3f, 12);
        tip.setOnALabelClick(this);

        // The account row has a separate container and text view; a tap anywhere on the row runs
        // cancelListener.
        bindButton(Res.id("thee_ope_manual_id_ll_account"), Res.id("thee_ope_manual_id_tv_account"),
                entity.getCancelButton().getText(), cancelListener);
        // The same id is passed twice because the review text view is its own container, so its
        // text and tap listener land on one view.
        bindButton(Res.id("thee_ope_manual_id_tv_review"), Res.id("thee_ope_manual_id_tv_review"),
                entity.getConfirmButton().getText(), confirmListener);
    }

    public final void bindButton(int containerId, int textId, String text, View.OnClickListener listener) {
        View container = findViewById(containerId);
        // An empty or null text hides the container and attaches no listener.
        if (TextUtils.isEmpty(text)) {
            container.setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(textId)).setText(Html.fromHtml(text));
        // Set explicitly so a container hidden in the layout shows whenever text is present.
        container.setVisibility(View.VISIBLE);
        container.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The caller's listener gets the tapped container view.
                listener.onClick(v);
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The href of a label tapped in the title or tip is opened against the owner activity.
        ALabelSupport.handleClick(getOwnerActivity(), result.data());
    }
}
