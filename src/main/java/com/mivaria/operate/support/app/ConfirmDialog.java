/*
 * Shows a confirm dialog with a text message. The constructors resolve the message from text or a
 * resource id and give the builder the confirm layout when it names none. initViews then adds one
 * message view to the content container.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A title, a message and the builder's buttons, in the layout thee_ope_support_dialog_confirm_layout
 * unless the builder names another.
 */
public class ConfirmDialog extends ActionDialog {
    /**
     * Null means the dialog shows no message view.
     */
    public final CharSequence message;

    public ConfirmDialog(Context context, Builder builder) {
        this(context, builder, null);
    }

    public ConfirmDialog(Context context, Builder builder, int messageRes) {
        // A resource id of 0 counts as no message.
        this(context, builder, messageRes == 0 ? null : context.getText(messageRes));
    }

    public ConfirmDialog(Context context, Builder builder, CharSequence message) {
        // A builder layout of 0 means none was chosen. In that case the builder is given the
        // default confirm layout. Otherwise it is passed on as it is.
        super(context, builder.layout != 0 ? builder : builder.layout(Res.layout("thee_ope_support_dialog_confirm_layout")));
        this.message = message;
    }

    /** Puts the message (thee_ope_support_dialog_confirm_message) into the content container. */
    @Override
    public void initViews() {
        View container = findViewById(Res.id("thee_id_finite_dialog_content_container"));
        // Both a message and a ViewGroup container are needed; otherwise no message is shown.
        if (message != null && container instanceof ViewGroup) {
            // Inflated against the container for its layout params but not attached, then added
            // explicitly. The cast expects the message layout's root to be a TextView.
            TextView view = (TextView) LayoutInflater.from(getContext())
                    .inflate(Res.layout("thee_ope_support_dialog_confirm_message"), (ViewGroup) container, false);
            view.setText(message);
            ((ViewGroup) container).addView(view);
        }
    }
}
