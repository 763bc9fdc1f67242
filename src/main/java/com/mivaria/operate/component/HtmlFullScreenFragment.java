package com.mivaria.operate.component;

import android.app.Activity;
import android.view.WindowManager;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * A web page of the SDK over the whole screen (no status bar).
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void initView() {
        super.initView();
        Activity activity = getActivity();
        if (activity != null) {
            // The flag goes on the host activity's window, so it covers the whole activity.
            // Nothing here clears it.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
