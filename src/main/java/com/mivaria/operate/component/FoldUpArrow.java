/*
 * Shows one CheckBox with no box drawable, whose label flips between the two texts as it is
 * checked or unchecked. A tap anywhere on the layout toggles it, and the external listener is
 * called after the label is updated.
 */
package com.mivaria.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A fold / unfold switch ("展开" / "收起" with an arrow); checked means unfolded.
 */
public class FoldUpArrow extends LinearLayout {

    public final CheckBox check;
    public CompoundButton.OnCheckedChangeListener listener;

    public FoldUpArrow(Context context) {
        this(context, null);
    }

    public FoldUpArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        check = new CheckBox(context);
        check.setButtonDrawable(null);
        check.setTextSize(11);
        check.setText("展开 ▼");
        // The label is changed before forwarding, so the listener already sees the new text;
        // setCheck also ends up here when it changes the state.
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            check.setText(isChecked ? "收起 ▲" : "展开 ▼");
            if (listener != null) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        });
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> check.toggle());
    }

    public void setCheck(boolean checked) {
        check.setChecked(checked);
    }

    public void setCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
