package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * "No network" dialog with the builder's buttons (retry / quit); it stays until a button
 * closes it.
 */
public class NetworkErrorDialog extends ActionDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        // Not cancelable and not closed by outside touches, so back and taps outside do nothing;
        // only the builder's buttons close it.
        super(activity, builder
                .layout(Res.layout("thee_ope_network_error_dialog"))
                .width(Res.dimen("thee_dialog_width_304"))
                .cancelable(false));
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(false);
    }
}
