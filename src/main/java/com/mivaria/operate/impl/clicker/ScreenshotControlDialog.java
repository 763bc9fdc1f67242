/*
 * Shows a small capture panel over the game activity and hands captured screenshots to a listener.
 * On first use, tracked by a stored flag that defaults to true, the dialog fills the screen with a
 * guide and disabled buttons until the start button is tapped. That tap stores false, shrinks the
 * window to a floating panel at the right edge and enables the buttons, and later openings go
 * straight to the panel. Capture asks ScreenshotManager for a bitmap while the panel stays open;
 * close reports onFailure, shows the tool page and dismisses.
 */
package com.mivaria.operate.impl.clicker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

public class ScreenshotControlDialog extends AbsDialog {
    /**
     * Preference key read by setupGuide; an absent value counts as first launch.
     */
    public static final String FIRST_CAPTURE_LAUNCH_KEY = "FIRST_CAPTURE_LAUNCH";

    public final AlListener<Bitmap> listener;

    public ScreenshotControlDialog(
            AlListener<Bitmap> listener
    ) {
        // Width -1 is MATCH_PARENT; applyFloatingLayout later narrows the window.
        super(DLLImplApk.singleton().getProvider().gameActivity(),
                new Builder().layout(Res.layout("thee_ope_clicker_screenshot_guide_dialog"))
                        .width(-1)
                        .transition(DLLImplApk.singleton().getDialogTransition()));
        this.listener = listener;
    }

    @Override
    public void initViews() {
        // System UI is hidden before setupGuide, which may resize the window, and the buttons are
        // bound after it; the guide only disables them and leaves their listeners in place.
        hideSystemUi();
        setupGuide();
        bindClick(Res.id("thee_capture_btn_control"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenshotManager
                        .captureScreenshot(DLLImplApk.singleton()
                                .getProvider().gameActivity(), bitmap -> {
                            // A null bitmap is dropped, so the listener hears nothing for a failed
                            // capture.
                            if (listener != null && bitmap != null) {
                                listener.onFinished(bitmap);
                            }
                        });
            }
        });
        bindClick(Res.id("thee_capture_btn_control_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenshotManager.notifyCallback("onFailure", "");
                ScreenshotManager.showToolPage();
                ScreenshotControlDialog.this.dismiss();
            }
        });
    }

    @Override
    public void initData() {}

    /**
     * Reads the platform's navigation_bar_height dimension in pixels, or 0 when that resource is
     * not defined.
     */
    public final int getNavigationBarHeight() {
        int result = 0;
        Resources resources = DLLImplApk.singleton()
                .getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if(resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public final void setupGuide() {
        // After the first launch the guide is skipped entirely.
        if (!SdkPreference.get(FIRST_CAPTURE_LAUNCH_KEY, true)) {
            applyFloatingLayout();
            return;
        }

        setVisible(Res.id("thee_capture_screen_desc"), true);
        final TextView guideStartView = (TextView) findViewById(Res.id("thee_capture_btn_guide_start"));
        guideStartView.setVisibility(View.VISIBLE);
        final View captureButton = findViewById(Res.id("thee_capture_btn_control"));
        final View closeButton = findViewById(Res.id("thee_capture_btn_control_close"));
        // Both buttons stay disabled until the guide's start button is tapped, so neither capture
        // nor close can be used while the guide shows.
        captureButton.setClickable(false);
        captureButton.setEnabled(false);
        closeButton.setClickable(false);
        closeButton.setEnabled(false);
        findViewById(Res.id("thee_ope_click_screenshot_bg")).setBackgroundColor(
                DLLRes.getColor(Res.color("thee_ope_clicker_delete_text_color")));
        // The guide covers the whole screen; the floating size is applied only after the tap.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            window.setAttributes(params);
        }

        guideStartView.setOnClickListener(v -> {
            findViewById(Res.id("thee_ope_click_screenshot_bg")).setVisibility(View.GONE);
            findViewById(Res.id("thee_ope_click_screenshot_bg")).setBackgroundColor(0);
            applyFloatingLayout();
            // The flag is stored only when start is tapped, so a guide left any other way shows
            // again next time.
            SdkPreference.set(FIRST_CAPTURE_LAUNCH_KEY, false);
            setVisible(Res.id("thee_capture_screen_desc"), false);
            guideStartView.setVisibility(View.GONE);
            captureButton.setClickable(true);
            captureButton.setEnabled(true);
            closeButton.setClickable(true);
            closeButton.setEnabled(true);
            // System UI is hidden again 300 ms after the layout change; Handler() binds to this
            // thread's looper, the UI thread inside a click listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSystemUi();
                }
            }, 300L);
        });
    }

    public final void hideSystemUi() {
        Window window = getWindow();
        if (window != null) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen insets, and immersive
            // sticky keeps the navigation bar hidden, showing it only briefly after a swipe.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void applyFloatingLayout() {
        Window window = getWindow();
        // FLAG_NOT_TOUCH_MODAL sends touches outside the small panel to the windows behind it, so
        // the game stays usable.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The panel is 54 by 96 dp at the right edge, centred vertically.
        lp.width = DLLRes.dip2px(54.0F);
        lp.height = DLLRes.dip2px(96.0F);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        boolean isPortrait = DLLImplApk.singleton()
                .getProvider().isPortrait();
        // In portrait the panel is offset by a third of the navigation bar height, e.g. 144 px
        // gives 48 px; the offset adds to the current y, so each call shifts it further.
        if (isPortrait) {
            lp.y += getNavigationBarHeight() / 3;
        }
        window.setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
