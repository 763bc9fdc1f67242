/*
 * Hosts a single fragment chosen at launch. Launcher packs the fragment class name, an argument
 * bundle, an optional theme and a transition flag into the intent. onCreate reads them back,
 * creates the fragment by reflection and places it in the content view. Back presses and finishing
 * are first passed to an HtmlFragment when one is shown, and the transition flag decides whether
 * IntentLauncher's hooks run on start and on finish.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivaria.operate.support.AlLog;

/**
 * An activity that hosts one fragment, named with its arguments and theme by the starting
 * {@link Launcher}.
 */
public class AbsActivity extends FragmentActivity {
    /**
     * Intent extra keys written by Launcher and read in onCreate and finish; both sides must use
     * the same values.
     */
    public static final String KEY_FRAGMENT = "abs_activity_fragment";
    public static final String KEY_ARGS = "abs_activity_args";
    public static final String KEY_THEME = "abs_activity_theme";
    public static final String KEY_TRANSITION = "abs_activity_transition";

    /**
     * Factory for a Launcher bound to the calling activity and the target class.
     */
    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
        return new Launcher(activity, clazz);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so it affects the window and the views created afterwards;
        // 0 keeps the manifest theme.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(KEY_FRAGMENT);
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment, and replacing it would discard its restored state.
        if (savedInstanceState == null && name != null) {
            Fragment fragment = instantiateFragment(name);
            if (fragment == null) {
                // A name that cannot be instantiated closes the activity instead of leaving it
                // empty.
                finish();
                return;
            }
            // The arguments may be null when the intent was not built by Launcher.
            fragment.setArguments(getIntent().getBundleExtra(KEY_ARGS));
            // commitNow makes the fragment current before onCreate returns, so currentFragment()
            // already finds it.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
    }

    /** The fragment named by the launcher; null if it can not be made. */
    public Fragment instantiateFragment(String fragment) {
        try {
            // Needs a public no-argument constructor; any failure, including a class that is not a
            // Fragment, is logged and gives null.
            return (Fragment) Class.forName(fragment).newInstance();
        } catch (Exception e) {
            AlLog.e(e, "instantiate fragment %s", fragment);
        }
        return null;
    }

    public Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        // An HtmlFragment that returns true consumes the back press, and the activity stays.
        if (fragment instanceof HtmlFragment && ((HtmlFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Fragment fragment = currentFragment();
        if (fragment instanceof HtmlFragment) {
            ((HtmlFragment) fragment).onActivityFinish();
        }
        super.finish();
        // Defaults to true when the extra is absent, matching Launcher's default.
        if (getIntent().getBooleanExtra(KEY_TRANSITION, true)) {
            IntentLauncher.onFinish(this);
        }
    }

    /**
     * Starts an {@link AbsActivity} with a fragment, its arguments and a theme.
     */
    public static class Launcher {
        public final Activity activity;
        public final Intent intent;
        public final Bundle args = new Bundle();
        /**
         * Sent as an extra, so the started activity's finish() makes the same choice.
         */
        public boolean useTransition = true;

        public Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
            this.activity = activity;
            this.intent = new Intent(activity, clazz);
        }

        public Launcher fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_FRAGMENT, fragment.getName());
            return this;
        }

        public Launcher arg(String key, int value) {
            args.putInt(key, value);
            return this;
        }

        public Launcher arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Launcher arg(String key, Bundle value) {
            args.putBundle(key, value);
            return this;
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public Launcher useTransition(boolean useTransition) {
            this.useTransition = useTransition;
            return this;
        }

        public void start() {
            // The arguments and the transition flag are copied into the intent only here, so
            // changes made after start() do not reach this launch.
            intent.putExtra(KEY_ARGS, args);
            intent.putExtra(KEY_TRANSITION, useTransition);
            activity.startActivity(intent);
            if (useTransition) {
                // Runs on the calling activity right after startActivity.
                IntentLauncher.onStart(activity);
            }
        }
    }
}
