/*
 * Opens an HTML page either as a full-screen dialog or as a fragment hosted in OperateActivity,
 * depending on whether the requested orientation matches the game's configured one. A static
 * landscape flag carries the request. The static open methods set it, openPage reads it to pick
 * the container, and a fragment instance later reads it in initView to lock the screen, so it must
 * be set before openPage runs. Leaving the fragment restores the orientation from the global
 * options.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment {
    public static boolean landscape;

    public static void openWithUrlOrientation(Activity act, CharSequence title, String url, String orientation) {
        // Example: orientation "screen" gives the marker "&screen=landscape"; a URL containing it
        // sets landscape to true, and the marker is then stripped before the page loads.
        landscape = url.contains(landscapeParam(orientation));
        url = url.replace(landscapeParam(orientation), "");
        openPage(act, (String) title, url);
    }

    @Override
    public void initView() {
        super.initView();
        if (landscape) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        setOrientation(TheeOperate.getOptions().getOrientation());
        super.onDestroy();
    }

    public static void openWithOrientation(Activity activity, String title, String url, String orientation) {
        if ("follow_game".equals(orientation)) {
            landscape = !TheeOperate.getOptions().isPortrait();
        } else {
            landscape = "horizontal".equals(orientation);
        }
        openPage(activity, title, url);
    }

    public static void openPage(Activity act, String title, String url) {
        boolean vertical = TheeOperate.getOptions().isPortrait();
        // The dialog is used when the wanted orientation equals the game's, e.g. a portrait game
        // with landscape false; a portrait game asked for "horizontal" takes the fragment path so
        // initView can rotate the activity.
        if (vertical && !landscape || !vertical && landscape) {
            HtmlFullScreenDialog dialog = new HtmlFullScreenDialog(act, url,
                    new AbsDialog.Builder().title(title));
            dialog.show();
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlOrientation.class)
                    .url(url)
                    .title(title)
                    .start(act, OperateActivity.class);
        }
    }

    public static String landscapeParam(String orientation) {
        return "&" + orientation + "=landscape";
    }
}
