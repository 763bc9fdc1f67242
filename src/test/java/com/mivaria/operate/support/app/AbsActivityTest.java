/*
 * Checks the launcher round trip. Launcher, called from a plain activity, builds an intent naming
 * the fragment class and its arguments. The test takes that intent from the shadow and builds
 * AbsActivity from it. The hosted fragment must be a Page with the same arguments and a single
 * initView call. Removing the only fragment then finishes the activity.
 */
package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher starts an AbsActivity that hosts the named fragment with its arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbsActivityTest {

    /**
     * Minimal hosted fragment with layout id 0. initCount counts initView calls so the test can
     * check that hosting runs it exactly once.
     */
    public static class Page extends AbsFragment {
        public int initCount;

        @Override
        public int getLayoutId() {
            return 0;
        }

        @Override
        public void initView() {
            initCount++;
        }
    }

    @Before
    public void setUp() {
        AlContext.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherHostsTheFragmentAndRemoveSelfFinishes() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AbsActivity.Launcher(game, AbsActivity.class).fragment(Page.class).arg("max", 3).arg("name", "a").start();
        // Under Robolectric start() only records the intent, so the test reads it back from the
        // game activity's shadow and replays it into AbsActivity.
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();

        ActivityController<AbsActivity> controller = Robolectric.buildActivity(AbsActivity.class, started).setup();
        Fragment fragment = controller.get().currentFragment();
        assertTrue(fragment instanceof Page);
        assertEquals(3, fragment.getArguments().getInt("max"));
        assertEquals("a", fragment.getArguments().getString("name"));
        // A count of 1 after setup shows the lifecycle did not call initView twice.
        assertEquals(1, ((Page) fragment).initCount);

        ((Page) fragment).removeSelf();
        // The fragment was the activity's only page, and removing it finishes the hosting
        // activity.
        assertTrue(controller.get().isFinishing());
    }
}
