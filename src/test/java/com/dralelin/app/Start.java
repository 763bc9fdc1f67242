/*
 * Drives the app from a console. main runs the Session class under JUnit with two system
 * properties set, prints each failure's trace and exits with 0 on success or 1 otherwise.
 * Session.run starts the gate server, reports the other servers, sets a battery state and launches
 * the app. It then loops until input ends: read a line, run it, settle, print the screen. settle
 * advances the main looper, turns started intents into activities or a background trip, and
 * retires finishing activities. It also points the SDK at the local gate and waits for HTTP work.
 * printScreen prints a line for each view worth showing in every visible window.
 */
package com.dralelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralelin.sdk.DralelinSdk;
import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.http.HttpManager;
import com.dralelin.sdk.utils.AssetJsonReader;
import com.mivaria.operate.extension.ShadowInstantScroller;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.gate.GateServer;
import stubs.im.ImNode;
import stubs.operate.OperateServer;

/**
 * The start: runs the app in Robolectric from the manifest's launcher activity (Application
 * BaseApplication) with the stand-in servers running (gate, operate SDK server, IM node), prints the screen and reads commands from
 * standard input until its end:
 * <pre>
 *   type &lt;field&gt; &lt;text&gt;   field by id name, hint or text
 *   click &lt;view&gt;          view by text or id name
 *   back                   to the top-most focusable window
 *   js &lt;method&gt; [json]     a method of the game page's androidObject
 *   js &lt;bridge&gt;.&lt;method&gt; [args]   a method of the top-most page offering that bridge
 * </pre>
 * An activity started outside the app (no class of the app handles it) is printed, and the app
 * is paused and resumed as when the player comes back.
 */
public class Start {
    public static void main(String[] args) {
        // Set before JUnit starts, so Robolectric reads it when it builds its sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Session.run requires this flag; any JUnit run started elsewhere skips the session as a
        // failed assumption, not a failure.
        System.setProperty("jccq.start", "true");
        // Runs Session's single method on this thread; it returns only after standard input ends
        // or run throws.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // An exception escaping run counts as a failure and gives exit status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Session is a JUnit class so that Robolectric provides the app, its manifest and its
     * resources; its one method, run, does the work.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowInstantScroller.class) // the ball's snap: a Scroller never ends on the paused clock
    public static class Session {
        /**
         * Writes UTF-8 straight to the process's standard output descriptor and flushes on each
         * println, so Chinese text prints intact and every line shows at once.
         */
        private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        /**
         * Activities the session built, in start order; the last one is treated as the top
         * activity.
         */
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private Application app;
        private GateServer gate;
        /**
         * Toast count already printed, so printScreen reports only a newly shown toast.
         */
        private int toastsShown;
        /**
         * One-shot note about an activity started outside the app; the next printScreen prints and
         * clears it.
         */
        private String news;

        @Test
        public void run() throws Exception {
            // a session reads standard input: it runs from main only, not among the tests
            Assume.assumeTrue(Boolean.getBoolean("jccq.start"));
            app = RuntimeEnvironment.getApplication();
            // The appid read from the app's asset config, together with the appkey
            // AimiSDKVersionInfo gives for it, sets up the gate server.
            String appid = AssetJsonReader.getJsonString(AssetJsonReader.readAssetFile(app, "aimi_sdk.json"), "appid");
            gate = new GateServer(appid, new AimiSDKVersionInfo(appid, "").appkey);
            out.println("gate stand-in at " + gate.url());
            // the operate SDK's server (its settings point the app at it) and the IM node it names
            out.println("operate stand-in at " + OperateServer.shared().pointAt(app).domain());
            out.println("IM node stand-in at " + ImNode.shared().host() + ":" + ImNode.shared().port());
            // the device's battery
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            try {
                launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                // The screen is printed right after launch, then again once the app has settled.
                printScreen();
                settle();
                printScreen();
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                // Runs until standard input ends. An exception from one command is printed, and
                // the loop goes on to the next line.
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    out.println("> " + line);
                    try {
                        command(line);
                    } catch (InvocationTargetException e) {
                        out.println("error: " + e.getCause());
                    } catch (Exception e) {
                        out.println("error: " + e);
                    }
                    settle();
                    printScreen();
                }
            } finally {
                // The gate server is stopped even when the loop throws.
                gate.stop();
            }
        }

        private void command(String line) throws Exception {
            // Splits into at most three parts: the command, its first argument and the untouched
            // rest, so typed text keeps its inner spaces. E.g. "type account a b" gives type,
            // account and "a b". A command word alone makes parts[1] throw, which run prints as an
            // error.
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "type": {
                    // With field set, only EditTexts match, so the cast below holds. With no text
                    // after the name, the field is cleared.
                    View field = find(parts[1], true);
                    if (field == null) {
                        out.println("no field " + parts[1]);
                    } else {
                        ((EditText) field).setText(parts.length > 2 ? parts[2] : "");
                    }
                    break;
                }
                case "click": {
                    // Takes the whole rest of the line, so a target with spaces, such as a
                    // button's text, stays whole.
                    String target = line.substring("click".length()).trim();
                    View found = find(target, false);
                    View view = found;
                    // Climbs to the nearest clickable ancestor, since a matched label often sits
                    // inside a clickable container. If none is clickable up to the root, view ends
                    // non-clickable and the tap branch runs on the matched view.
                    while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    if (view == null) {
                        out.println("no view " + target);
                    } else if (view.isClickable()) {
                        view.performClick();
                    } else {
                        // a view that reads touches itself (e.g. a floating ball): a tap
                        long now = android.os.SystemClock.uptimeMillis();
                        // Down and up 50 ms apart, both at point (1, 1) of the matched view.
                        found.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        found.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                    }
                    break;
                }
                case "back": {
                    // key events go to the focused window: the top-most one that can take focus
                    List<View> roots = roots();
                    View top = null;
                    // Scans roots from last to first and takes the first one without
                    // FLAG_NOT_FOCUSABLE. A root whose params are not window params counts as
                    // focusable.
                    for (int i = roots.size() - 1; i >= 0 && top == null; i--) {
                        ViewGroup.LayoutParams params = roots.get(i).getLayoutParams();
                        if (!(params instanceof WindowManager.LayoutParams)
                                || (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                            top = roots.get(i);
                        }
                    }
                    // If every window refuses focus, no key is sent.
                    if (top != null) {
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                }
                case "js":
                    js(parts[1], parts.length > 2 ? parts[2] : null);
                    break;
                default:
                    // An unknown command word prints the usage.
                    out.println("commands: type <field> <text> | click <view> | back | js [<bridge>.]<method> [json]");
            }
        }

        /**
         * Calls a page's bridge as the page would: {@code androidObject} unless named, the
         * arguments (if more than one) split at spaces, the last one taking the rest.
         */
        private void js(String name, String args) throws Exception {
            // With no dot, the bridge is androidObject and indexOf's -1 makes the method name the
            // whole text. E.g. "getBattery" gives androidObject and getBattery, and "x.getBattery"
            // gives x and getBattery.
            String bridgeName = name.contains(".") ? name.substring(0, name.indexOf('.')) : "androidObject";
            String methodName = name.substring(name.indexOf('.') + 1);
            Object bridge = null;
            List<WebView> pages = new ArrayList<>();
            // Collects pages across all visible windows, bottom window first.
            for (View root : roots()) {
                findWebViews(root, pages);
            }
            // Walks from the last page found backwards, so the top-most page offering the bridge
            // wins.
            for (int i = pages.size() - 1; i >= 0 && bridge == null; i--) {
                bridge = shadowOf(pages.get(i)).getJavascriptInterface(bridgeName);
            }
            if (bridge == null) {
                out.println("no page with " + bridgeName);
                return;
            }
            // getMethods lists public methods, inherited ones included, in no set order. Only
            // methods marked @JavascriptInterface are callable, as from a page, and among
            // same-named overloads the first one listed is called.
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    int count = method.getParameterCount();
                    // Splits the argument text into at most count pieces and pads with nulls up to
                    // count. E.g. with count 2, "a b c" gives "a" and "b c", and no arguments give
                    // two nulls.
                    Object[] values = count == 0 ? new Object[0]
                            : Arrays.copyOf(args == null ? new Object[0] : args.split("\\s+", count), count);
                    // Needed when the bridge's class itself is not public, e.g. a nested class,
                    // since invoke would otherwise refuse the call.
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, values);
                    // void methods print nothing; a null return prints "=> null".
                    if (method.getReturnType() != void.class) {
                        out.println("=> " + result);
                    }
                    return;
                }
            }
            out.println(bridgeName + " has no " + methodName);
        }

        private void launch(Intent intent) {
            // null when no activity matches the intent. A match counts as the app's own only if
            // its class loads here.
            ComponentName component = intent.resolveActivity(app.getPackageManager());
            try {
                if (component != null) {
                    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    // setup runs create through resume, and the new controller becomes the top
                    // activity.
                    activities.add(Robolectric.buildActivity(type, intent).setup());
                    return;
                }
            } catch (ClassNotFoundException e) {
                // another app's activity
            }
            // outside the app: the app goes to the background until the player comes back
            news = "started: action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                    + (component == null ? "" : " component=" + component.flattenToShortString());
            if (!activities.isEmpty()) {
                // The top activity goes through pause, stop, restart and resume in one go, as if
                // the player came back at once. With no activity yet, only the note is kept.
                activities.get(activities.size() - 1).pause().stop().restart().resume();
            }
        }

        /**
         * Lets the app run: the main looper (two seconds of its clock), activities it starts or
         * finishes, and the answers of the gate.
         */
        private void settle() throws InterruptedException {
            // Ten rounds of 200 ms of looper time make up the two seconds. Real-time waits between
            // rounds let other threads finish and post back before the looper runs again.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Intent started;
                // Drains every intent started since the last round, so a chain of activities opens
                // within one settle.
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    launch(started);
                }
                // Iterates over a copy, so removing finished controllers does not disturb the
                // loop.
                for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                    if (controller.get().isFinishing()) {
                        // Finishing activities are driven through pause, stop and destroy, then
                        // forgotten.
                        controller.pause().stop().destroy();
                        activities.remove(controller);
                    }
                }
                // Once init has stored version info, its gate URL is set to the local gate server
                // whenever it differs, so SDK requests reach that server.
                AimiSDKVersionInfo info = DralelinSdk.getInstance().getSDKVersionInfo();
                if (info != null && !gate.url().equals(info.gateUrl)) {
                    info.gateUrl = gate.url();
                }
                // Polls every 20 ms, for at most 10 s of real time, while the SDK's HTTP manager
                // reports busy. The null checks skip the wait before that manager exists.
                long end = System.currentTimeMillis() + 10_000;
                while (HttpManager.instance != null && HttpManager.instance.client != null
                        && HttpManager.instance.isBusy() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                // One more short pause each round, so work on other threads can post to the looper
                // before it idles again.
                Thread.sleep(20);
            }
        }

        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            // Lists the root view of every window added, such as activity windows, dialogs and
            // popups, in the order WindowManagerGlobal keeps them; invisible roots are left out.
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                if (root != null && root.getVisibility() == View.VISIBLE) {
                    roots.add(root);
                }
            }
            return roots;
        }

        private void printScreen() {
            out.println("==== screen ====");
            // The last activity started is shown as the current one.
            Activity top = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
            out.println("activity: " + (top == null ? "none" : top.getClass().getName()));
            for (View root : roots()) {
                // Titles come from window layout params; a root without them prints an empty
                // title.
                CharSequence title = root.getLayoutParams() instanceof WindowManager.LayoutParams
                        ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "";
                out.println("window: " + title);
                printView(root, 1);
            }
            // Compared with the count already seen, so an older toast is not repeated.
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (news != null) {
                out.println(news);
                news = null;
            }
            out.println("================");
        }

        private void printView(View view, int depth) {
            // A hidden view hides its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String line = describe(view);
            if (line != null) {
                out.println("  ".repeat(depth) + line);
            }
            // A WebView's own children are not listed; the page prints as one line with its URL.
            if (view instanceof ViewGroup && !(view instanceof WebView)) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printView(group.getChildAt(i), depth + 1);
                }
            }
        }

        /**
         * Checks view kinds from most to least specific, since CompoundButton extends Button and
         * both Button and EditText extend TextView. null means this view gets no line, though
         * printView still lists its children.
         */
        private String describe(View view) {
            String id = idName(view);
            String tag = id == null ? "" : " #" + id;
            if (view instanceof WebView) {
                return "[page" + tag + " url=" + shadowOf((WebView) view).getLastLoadedUrl() + "]";
            }
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                return "[field" + tag + " hint=\"" + field.getHint() + "\"] \"" + field.getText() + "\"";
            }
            if (view instanceof CompoundButton) {
                CompoundButton box = (CompoundButton) view;
                return "[" + (box.isChecked() ? "x" : " ") + "]" + tag + " \"" + box.getText() + "\"";
            }
            if (view instanceof Button) {
                return "[button" + tag + " \"" + ((Button) view).getText() + "\"]";
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // Empty text is skipped, and clickable text prints as a link.
                return text.length() == 0 ? null : (view.isClickable() ? "[link" + tag + "] " : "") + "\"" + text + "\"";
            }
            if (view instanceof ImageView) {
                // An image with neither an id nor a click handler is skipped.
                return id == null && !view.isClickable() ? null : "[image" + tag + "]";
            }
            if (!(view instanceof ViewGroup) && view.getBackground() instanceof ColorDrawable) {
                // A leaf with a solid colour background prints it as eight ARGB hex digits, e.g.
                // opaque red as #FFFF0000.
                return "[colour" + tag + String.format(" #%08X]", ((ColorDrawable) view.getBackground()).getColor());
            }
            // Otherwise only three kinds get a line: clickable views, a non-group view that is
            // itself a window root, and containers with an app id. Containers with no id or an
            // android: id stay unlisted.
            if (view.isClickable() || !(view instanceof ViewGroup || view.getParent() instanceof View)
                    || (id != null && view instanceof ViewGroup && !id.startsWith("android:"))) {
                return "[" + view.getClass().getSimpleName() + tag + (view.isClickable() ? " clickable" : "") + "]";
            }
            return null;
        }

        private static String idName(View view) {
            // A view without an id has no name.
            if (view.getId() == View.NO_ID) {
                return null;
            }
            try {
                Resources res = view.getResources();
                String pkg = res.getResourcePackageName(view.getId());
                String name = res.getResourceEntryName(view.getId());
                // Framework ids get an android: prefix to tell them apart from the app's own, e.g.
                // android:content.
                return "android".equals(pkg) ? "android:" + name : name;
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        /**
         * The view of the top-most window whose id name, text or hint (fields) matches.
         */
        private View find(String target, boolean field) {
            List<View> roots = roots();
            // Every window is first searched for an exact match, top-most first, and only then for
            // substrings. So a view exactly named OK in a lower window wins over OK? in the top
            // one.
            for (boolean exact : new boolean[] {true, false}) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    View found = find(roots.get(i), target, field, exact);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private View find(View view, String target, boolean field, boolean exact) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            // Non-fields are skipped when a field is wanted, but their children are still
            // searched.
            if (!field || view instanceof EditText) {
                String id = idName(view);
                String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
                String hint = view instanceof EditText ? String.valueOf(((EditText) view).getHint()) : null;
                // A view matches when its id name, text, hint or simple class name equals the
                // target, or contains it in the second pass. E.g. WebView finds a page.
                for (String name : new String[] {id, text, hint, view.getClass().getSimpleName()}) {
                    if (name != null && (exact ? name.equals(target) : name.contains(target))) {
                        return view;
                    }
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are searched from last to first, since later children draw on top and
                // the front-most match should win.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View found = find(group.getChildAt(i), target, field, exact);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static void findWebViews(View view, List<WebView> pages) {
            // A WebView's own children are not searched.
            if (view instanceof WebView) {
                pages.add((WebView) view);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    findWebViews(group.getChildAt(i), pages);
                }
            }
        }
    }
}
