/*
 * Fills a dialog with title, destroy and tip texts from a SupplementaryDialogEntity, each drawn by
 * an AlignTextView with its own color and sizing. All three send label clicks back to this dialog,
 * which passes the clicked label's string to ALabelSupport along with the owner activity.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;

import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

public class SupplementaryDialog extends DelayedCloseDialog implements AlListener<String> {

    public final SupplementaryDialogEntity entity;

    public SupplementaryDialog(final Activity activity, final SupplementaryDialogEntity entity, AbsDialog.Builder builder) {
        super(activity, builder);
        this.entity = entity;
        // Outside touches don't close the dialog, and the owner activity is recorded here because
        // onFinished needs it for ALabelSupport.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    public void initViews() {
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_guest_id_atv_title"));
        AlignTextView atvDestroy = (AlignTextView) findViewById(Res.id("thee_ope_guest_id_atv_destroy"));
        AlignTextView atvTip = (AlignTextView) findViewById(Res.id("thee_ope_guest_id_atv_tip"));
        atvTitle.setAlignText(entity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvDestroy.setAlignText(entity.getDestroy(), Res.color("thee_ope_color_ffa92d"), 4f, 14);
        atvTip.setAlignText(entity.getTip(), Res.color("thee_ope_color_bbbbbb"), 3f, 12);
        atvTitle.setOnALabelClick(this);
        atvDestroy.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // All three text views share this listener, so result.data() is the string of whichever
        // label was clicked.
        ALabelSupport.handleClick(getOwnerActivity(), result.data());
    }
}
