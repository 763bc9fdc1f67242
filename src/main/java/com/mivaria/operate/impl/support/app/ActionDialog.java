/*
 * Fills the dialog's title and its negative and positive buttons from the builder in the
 * initDialog hook, hiding any of them that has no text. A button with text calls its listener with
 * the matching DialogInterface button constant, or dismisses the dialog when no listener is set.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * <p>
 * Dialog with a title and negative / positive buttons taken from the builder
 */
public class ActionDialog
    extends AbsDialog
{
    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    public void initDialog() {
        // findViewById can return null when the layout lacks the view, so each binding skips a
        // missing view.
        TextView title = findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
        if (title != null) {
            title.setText(builder.title);
            // An empty title hides the title view instead of leaving a blank row.
            title.setVisibility(TextUtils.isEmpty(builder.title) ? View.GONE : View.VISIBLE);
        }
        bindButton(Res.id("thee_ope_impl_id_tv_negative"), builder.negativeText, builder.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        bindButton(Res.id("thee_ope_impl_id_tv_positive"), builder.positiveText, builder.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        // the divider sits between two buttons only
        setViewVisible(Res.id("thee_ope_impl_id_divider"),
                !TextUtils.isEmpty(builder.negativeText) && !TextUtils.isEmpty(builder.positiveText));
    }

    /**
     * id is a resource id. which is passed back to the listener, so one listener can tell the two
     * buttons apart.
     */
    public final void bindButton(int id, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        TextView button = findViewById(id);
        if (button == null) {
            return;
        }
        // A button without text is hidden and gets no click handler.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                // When a listener is set, dismissing is up to it; only the default path calls
                // dismiss.
                listener.onClick(ActionDialog.this, which);
            } else {
                dismiss();
            }
        });
    }
}
