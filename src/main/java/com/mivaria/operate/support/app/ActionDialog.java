package com.mivaria.operate.support.app;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A dialog with the builder's negative and positive buttons. The buttons are the views
 * thee_id_tv_negative / thee_id_tv_positive of the layout; where the layout has the actions
 * container (thee_id_dialog_actions_container) they are inflated into it, and button stubs
 * (thee_id_stub_*) are inflated for the buttons the builder has. A button without text is left
 * out. A click calls the builder's listener with this dialog.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Context context, Builder builder) {
        super(context, builder);
    }

    @Override
    public void initButtons() {
        boolean negative = !TextUtils.isEmpty(builder.negativeText);
        boolean positive = !TextUtils.isEmpty(builder.positiveText);
        View container = findViewById(Res.id("thee_id_dialog_actions_container"));
        // The two-button layout goes only into an empty container. A layout that brings its own
        // buttons keeps them, and a second call adds no second set.
        if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() == 0) {
            LayoutInflater.from(getContext()).inflate(Res.layout("thee_ope_support_dialog_couple_actions"), (ViewGroup) container, true);
        }
        if (container != null) {
            // With neither text, the whole actions area is hidden.
            container.setVisibility(negative || positive ? View.VISIBLE : View.GONE);
        }
        if (negative) inflateStub(Res.id("thee_id_stub_negative_container"));
        if (positive) inflateStub(Res.id("thee_id_stub_positive_container"));
        // The divider appears only between two buttons.
        if (negative && positive) inflateStub(Res.id("thee_id_stub_vertical_divider"));
        bindButton(Res.id("thee_id_tv_negative"), builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        bindButton(Res.id("thee_id_tv_positive"), builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
    }

    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        View view = findViewById(id);
        // A missing view, or one that is not a TextView, is skipped.
        if (!(view instanceof TextView)) return;
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }
        ((TextView) view).setText(text);
        view.setVisibility(View.VISIBLE);
        // Taps closer together than the click interval are dropped, so the listener runs once per
        // burst.
        view.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // Given a listener, dismissing is left to it. Without one, the click just
                // dismisses.
                if (listener != null) {
                    listener.onClick(ActionDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
