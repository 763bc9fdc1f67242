/*
 * Minimal-mode toggle button added straight to the activity's decor view, at the start edge and
 * centered vertically. show builds and attaches it once, and a repeat call while it is attached
 * only refreshes it. A click switches the speed-up on or off through Speedup, based on the
 * config's open flag. refreshState paints it green with the rate or grey with the off text.
 * dismiss detaches the view and drops the reference, so the next show builds a new one.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import java.util.Locale;

/**
 * <p>
 * The minimal-mode control: a small button over the game that shows the speed and switches the
 * speed-up on and off
 */
public class FloatControlView {
    public TextView view;
    public Activity activity;

    public FloatControlView() {
    }

    public void show(Activity activity) {
        // A view that was created but later detached is rebuilt below, bound to the activity
        // passed now.
        if (view != null && view.getParent() != null) {
            refreshState();
            return;
        }
        this.activity = activity;
        view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        int padding = DLLRes.dip2px(8);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> toggle());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
        refreshState();
    }

    public final void toggle() {
        // Requires a fetched config that holds a speed-up section; getConfigModel is read here
        // with no null check.
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        Speedup speedup = GameTool.getInstance().getSpeedup();
        // The click is reported before the speed-up state changes.
        ImplEventReport.reportMinimalismClick();
        if (config.open) {
            speedup.disableSpeedup(activity);
        } else {
            speedup.enableSpeedup(activity);
        }
    }

    public void refreshState() {
        if (view == null) {
            return;
        }
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        // Example: open at rate 1.5 shows x1.5 on translucent green. A closed or missing speed-up
        // config shows the off string on translucent grey.
        boolean open = config != null && config.open;
        view.setBackgroundColor(open ? 0xCC2E7D32 : 0xCC424242);
        view.setText(open
                ? String.format(Locale.ENGLISH, "x%.1f", config.rate)
                : DLLRes.getString(Res.string("thee_ope_speed_float_control_off")));
    }

    public void dismiss() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // With view cleared, refreshState does nothing until show runs again.
        view = null;
    }
}
