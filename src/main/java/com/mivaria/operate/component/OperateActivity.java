package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * The SDK's own activity: a translucent host for its fragments (pages, login relays, media
 * chooser), started through AbsActivity.Launcher or HtmlFragment.Creator.
 */
public class OperateActivity extends AbsActivity {
}
