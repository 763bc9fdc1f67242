/*
 * Finds the view the game renders into within an activity's window and keeps it for reuse.
 * findGameView walks the decor view depth-first. It tries a configured class name first, then
 * generic checks for a SurfaceView, a Unity player, a WebView or, in the demo app, a
 * RelativeLayout. Invisible children are set aside and tried last. The is* flags and view fields
 * hold the result, and getGameView picks among them by a fixed priority.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

class GameViewHelper {
    public final boolean isDemoApp;

    public final String engineClassName;

    /**
     * Invisible children met during the walk. The walk does not descend into them, and each one is
     * checked by itself only after the visible tree gave no match.
     */
    public final List<View> hiddenViews = new ArrayList<>();

    public boolean isCocos = false;

    public boolean isUnity = false;

    public boolean isWeb = false;

    public boolean isCustomEngine = false;

    public boolean isLayoutMatch = false;
    public SurfaceView cocosSurface;

    public View unityView;

    public View webView;

    public View layoutView;

    public View customEngineView;

    public Activity activity;

    public GameViewHelper(boolean isDemoApp, String engineClassName) {
        this.isDemoApp = isDemoApp;
        this.engineClassName = engineClassName;
    }

    /**
     * 查找游戏view
     */
    public ProxyView findGameView(Activity activity) {
        View gameView;
        // The cached view is reused only for the same activity and only while it is still visible;
        // otherwise all state is cleared and the search runs again.
        if (activity == this.activity && getGameView() != null && getGameView().getVisibility() == View.VISIBLE) {
            return new ProxyView(getGameView());
        }
        reset();

        this.activity = activity;
        Window w = activity.getWindow();
        View root = w.getDecorView();
        searchChildren(root, engineClassName);

        // The search order is: visible tree by class name, visible tree by generic checks, hidden
        // views by class name, then hidden views by generic checks. The second and fourth passes
        // are skipped when the class name is empty, since the first and third already ran the
        // generic checks.
        if (getGameView() == null && !engineClassName.isEmpty()) {
            searchChildren(root, "");
        }
        if (getGameView() == null) {
            for (View hiddenView : hiddenViews) {
                tryFind(hiddenView, engineClassName);
            }
        }

        if (getGameView() == null && !engineClassName.isEmpty()) {
            for (View hiddenView : hiddenViews) {
                tryFind(hiddenView, "");
            }
        }
        gameView = getGameView();
        if (gameView != null) {
            AlLog.e("[GT] floater findGameView " + gameView.getClass().getName());
        } else {
            AlLog.e("[GT] floater not find a game view");
        }
        // When nothing is found, the ProxyView wraps null, and showFloater then returns without
        // showing anything.
        return new ProxyView(gameView);

    }

    public final boolean hasGameView() {
        return isCustomEngine || isCocos || isUnity || isWeb || isLayoutMatch;
    }

    /**
     * The priority is custom class, then Cocos, Unity, layout, then web. webView is null when
     * nothing matched, so null is returned in that case.
     */
    public final View getGameView() {
        if (isCustomEngine) {
            return customEngineView;
        } else if (isCocos) {
            return cocosSurface;
        } else if (isUnity) {
            return unityView;
        } else if (isLayoutMatch) {
            return layoutView;
        } else {
            return webView;
        }
    }

    public final void reset() {
        isCocos = false;
        isUnity = false;
        isWeb = false;
        isCustomEngine = false;
        isLayoutMatch = false;
        cocosSurface = null;
        webView = null;
        unityView = null;
        layoutView = null;
        customEngineView = null;
        hiddenViews.clear();
    }

    /**
     * Once any result flag is set, recursion does nothing. The loop condition leaves out
     * isCustomEngine, and matchCustomEngine returns false. So after a class-name match the
     * remaining siblings are still tried against the class name, but their subtrees are not
     * entered.
     */
    public final void searchChildren(View v, String str) {
        if (!hasGameView() && !(v instanceof ViewGroup)) {
            return;
        }
        if (!hasGameView()) {
            ViewGroup viewGroup = (ViewGroup) v;
            int i = viewGroup.getChildCount();
            for (int j = 0; j < i && !isCocos && !isUnity && !isWeb && !isLayoutMatch; j++) {
                View childView = viewGroup.getChildAt(j);
                if (childView.getVisibility() != View.VISIBLE) {
                    hiddenViews.add(childView);
                } else {
                    if (tryFind(childView, str)) {
                        break;
                    }
                    searchChildren(childView, str);
                }
            }
        }
    }

    /**
     * An empty name runs the generic checks in order and stops at the first hit; a non-empty name
     * only compares the exact class name.
     */
    public final boolean tryFind(View v, String engineClassName) {
        if (engineClassName.isEmpty()) {
            return trySurfaceView(v) || tryUnityView(v) || tryWebView(v) || tryRelativeLayout(v);
        } else {
            return matchCustomEngine(v);
        }
    }

    public final boolean tryRelativeLayout(View v) {
        if (v instanceof RelativeLayout) {
            if (isDemoApp) {
                layoutView = v;
                isLayoutMatch = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false even on a match; callers see the match only through isCustomEngine.
     */
    public final boolean matchCustomEngine(View v) {
        if (engineClassName.equals(v.getClass().getName())) {
            customEngineView = v;
            isCustomEngine = true;
        }
        return false;
    }

    /**
     * Any SurfaceView, including GLSurfaceView subclasses, is taken as the Cocos view. The added
     * callback only logs surface events.
     */
    public final boolean trySurfaceView(View v) {
        if (v instanceof SurfaceView) {
            cocosSurface = (SurfaceView) v;
            isCocos = true;
            cocosSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    AlLog.e("[GT] cocos floater onCreate");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    AlLog.e("[GT] cocos floater onChange " + width + " " + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    AlLog.e("[GT] cocos floater onDestroy");
                }
            });

            FloaterConfig config = GameTool.getInstance().getProvider().getConfigModel().floaterConfig;

            AlLog.e("[GT] cocos floater has FixSize config: " + config.hasCocosFixSizeKey);

            // When the key is present, its value decides. When it is absent, the size is fixed
            // only in landscape. For example, no key in portrait gives false, and a key set to
            // false in landscape also gives false.
            boolean isFixedSize =
                    config.hasCocosFixSizeKey && config.cocosFixSize
                            || !config.hasCocosFixSizeKey && !DLLImplApk.singleton().getProvider().isPortrait();
            if (isFixedSize) {
                fixSurfaceSize(cocosSurface);
            }
            return true;
        }
        return false;
    }

    /**
     * Matched by exact class name. The view is cast to FrameLayout, and only a SurfaceView first
     * child has its buffer fixed at its current width and height.
     */
    public final boolean tryUnityView(View v) {
        if ("com.unity3d.player.UnityPlayer".equals(v.getClass().getName())) {
            unityView = v;
            isUnity = true;
            View child = ((FrameLayout) v).getChildAt(0);
            if (child instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) child;
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        AlLog.e("[GT] floater onCreate");
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        AlLog.e("[GT] floater onChange " + width + " " + height);
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        AlLog.e("[GT] floater onDestroy");
                    }
                });
                int width = surfaceView.getWidth();
                int height = surfaceView.getHeight();
                surfaceView.getHolder().setFixedSize(width, height);
            }
            return true;
        }
        return false;
    }

    /**
     * An android WebView gets JavaScript, zoom without on-screen controls, a wide viewport and
     * single-column layout. The other WebView class is matched by name only and left unconfigured.
     */
    public final boolean tryWebView(View v) {
        if (v instanceof WebView) {
            WebView webView = (WebView) v;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            this.webView = v;
            isWeb = true;
            return true;
        } else if (v.getClass().getName().equals("com.tencent.smtt.sdk.WebView")) {
            this.webView = v;
            isWeb = true;
            return true;
        }
        return false;
    }

    /**
     * setFixedSize keeps the surface buffer at the view's present pixel size, so later changes to
     * the view's size scale the content rather than resize the buffer.
     */
    public final void fixSurfaceSize(SurfaceView view) {
        int surfaceWidth = view.getWidth();
        int surfaceHeight = view.getHeight();
        view.getHolder()
                .setFixedSize(surfaceWidth, surfaceHeight);
    }
}
