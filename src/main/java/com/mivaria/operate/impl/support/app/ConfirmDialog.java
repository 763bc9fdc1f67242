/*
 * Adds a message to the action dialog and uses the confirm layout unless the builder already names
 * a layout.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * <p>
 * Action dialog with a message
 */
public class ConfirmDialog
    extends ActionDialog
{
    public final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        // The layout is chosen before super runs, so it is already in the builder when the base
        // dialog is built.
        super(activity, builder.layout != 0 ? builder : builder.layout(Res.layout("thee_ope_impl_support_dialog_confirm_layout")));
        this.message = message;
    }

    @Override
    public void initView() {
        TextView text = findViewById(Res.id("thee_ope_impl_id_tv_message"));
        if (text != null) {
            // The message is set in initView, after the layout is in place; a layout without the
            // message view is skipped.
            text.setText(message);
        }
    }
}
