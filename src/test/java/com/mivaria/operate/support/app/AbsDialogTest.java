/*
 * Builds dialogs from AbsDialog.Builder and checks what they show and run. A ConfirmDialog must
 * show its title, message, pixel width and button texts, and its listeners must be called in click
 * order. An anonymous ActionDialog with one button shows which views are created and the order of
 * its hooks. Dismissal completes only after the main looper idles, so each check of isShowing
 * follows idleMainLooper.
 */
package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** AbsDialog builds its layout, width, title and buttons from the builder and runs every hook. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbsDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        AlContext.context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Finds a view in the dialog by resource name and assumes it is a TextView. The cast is needed
     * because findViewById lives on Dialog, not DialogInterface.
     */
    private TextView text(DialogInterface dialog, String id) {
        return ((android.app.Dialog) dialog).findViewById(Res.id(id));
    }

    @Test
    public void confirmDialogShowsTitleMessageAndButtons() {
        // Records the which value of each click, in order, so the test can check that each button
        // passes its own constant.
        final List<Integer> clicks = new ArrayList<>();
        // Title and button text take a resource id or a literal string. Width takes a dimen
        // resource id, which shows up as pixels in the window attributes.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("thee_action_retry"))
                .width(Res.dimen("thee_nav_height"))
                .negativeButton("否", (d, which) -> clicks.add(which))
                .positiveButton(Res.string("thee_action_goon"), (d, which) -> {
                    clicks.add(which);
                    // Only the positive listener dismisses, so the negative click leaves the
                    // dialog open.
                    d.dismiss();
                }), "消息");
        dialog.show();

        assertEquals("重试", text(dialog, "thee_id_tv_dialog_title").getText().toString());
        assertEquals(View.VISIBLE, text(dialog, "thee_id_tv_dialog_title").getVisibility());
        View content = dialog.findViewById(Res.id("thee_id_finite_dialog_content_container"));
        // The message string becomes the first child of the content container.
        assertEquals("消息", ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
        assertEquals(activity.getResources().getDimensionPixelSize(Res.dimen("thee_nav_height")),
                dialog.getWindow().getAttributes().width);

        assertEquals("否", text(dialog, "thee_id_tv_negative").getText().toString());
        assertEquals("继续", text(dialog, "thee_id_tv_positive").getText().toString());
        text(dialog, "thee_id_tv_negative").performClick();
        assertTrue(dialog.isShowing());
        text(dialog, "thee_id_tv_positive").performClick();
        assertEquals(2, clicks.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
        // The dismiss from the positive listener finishes only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyTheGivenButtonsAreMadeAndEveryHookRuns() {
        final List<String> hooks = new ArrayList<>();
        // Only a positive button is given, with a null listener, to check views that are left out
        // and the default close.
        ActionDialog dialog = new ActionDialog(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_support_dialog_confirm_layout"))
                .positiveButton("好", null)) {
            @Override
            public void initViews() {
                // Reads the positive text inside initViews; its hook record must come before
                // initView and bindData.
                hooks.add("initViews:" + ((TextView) findViewById(Res.id("thee_id_tv_positive"))).getText());
            }

            @Override
            public void initView() {
                hooks.add("initView");
            }

            @Override
            public void bindData() {
                hooks.add("bindData");
            }
        };
        dialog.show();

        // the buttons are made before the view hooks run
        assertEquals("[initViews:好, initView, bindData]", hooks.toString());
        // The missing negative button is never created, so the lookup gives null instead of a
        // hidden view.
        assertNull(dialog.findViewById(Res.id("thee_id_tv_negative")));
        // no title given: the title view stays hidden
        assertEquals(View.GONE, text(dialog, "thee_id_tv_dialog_title").getVisibility());
        // a button without a listener closes the dialog
        text(dialog, "thee_id_tv_positive").performClick();
        // The default close also waits for the main looper.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
