/*
 * Turns a container layout into a tap-to-toggle fold control. Tapping the container flips the
 * check box, and the status label shows the checked or unchecked text. The constructor finds both
 * child views, loads default texts from resources and then binds listeners, so the setters can
 * change the text for the current state afterwards.
 */
package com.mivaria.operate.impl.vending.download;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

class PromptAccordionHelper {
    /**
     * 用来绑定一个view
     */
    public final LinearLayout container;

    //选中的状态文字
    public String checkedText;

    //未选中的状态文字
    public String uncheckedText;

    public final TextView statusText;

    public final CheckBox checkBox;

    public PromptAccordionHelper(final LinearLayout container) {
        this.container = container;
        statusText = container.findViewById(Res.id("thee_ope_fold_arrow_tv_id"));
        checkBox = container.findViewById(Res.id("thee_ope_fold_arrow_cb_id"));
        initLabels();
        bindListeners();
    }

    public final void initLabels() {
        setCheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_checked")));
        setUncheckedText(DLLRes.getString(Res.string("thee_ope_impl_fold_arrow_uncheck")));
        // The label starts with the unchecked text whatever the box's initial state.
        statusText.setText(uncheckedText);
    }

    public final void bindListeners() {
        // A tap anywhere in the container toggles the box, which fires the change listener below.
        container.setOnClickListener(view -> checkBox.setChecked(!checkBox.isChecked()));

        //checkBox状态改变后的状态文字显示变化
        checkBox.setOnCheckedChangeListener((checkBox, ischeck) -> statusText.setText(ischeck? checkedText : uncheckedText));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setUncheckedText(String uncheckedText) {
        this.uncheckedText = uncheckedText;
        // Changing a text refreshes the label only when it belongs to the current state.
        if (!checkBox.isChecked()) statusText.setText(this.uncheckedText);
    }

    public void setCheckedText(String checkedText) {
        this.checkedText = checkedText;
        if (checkBox.isChecked()) statusText.setText(checkedText);
    }

    public void setChecked(boolean v) {
        checkBox.setChecked(v);
    }

    /**
     * Replaces the default change listener rather than adding to it. The label update is repeated
     * so it keeps working, and a null listener is allowed.
     */
    public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener((checkBox, ischeck) -> {
            statusText.setText(ischeck? checkedText : uncheckedText);
            if (listener != null) {
                listener.onCheckedChanged(checkBox, ischeck);
            }
        });
    }
}
