/*
 * Hosts the customer-service web page full screen and shrinks its container while the soft
 * keyboard covers part of the window. initView forces portrait when the cached CustomerProvider
 * model asks for it, exposes a JS bridge whose dismiss closes the page, wires the navigation bar's
 * back button, registers a global layout listener and subscribes to user changes. Each layout pass
 * calls adjustContentHeight, which sizes the container from the visible display frame, using a
 * cached navigation bar height that onResume clears. Any user-observer notification closes the
 * page, and onDestroy restores the orientation from the options.
 */
package com.mivaria.operate.extension.ics;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.HtmlFullScreenBackGameFragment;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.Navigation;

import java.util.Observable;
import java.util.Observer;

/**
 * 客服54版本的fragment，增加了布局监听，在输入法弹出时调整布局高度
 */
public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment implements Observer {

    /**
     * Registered with the web view as basicNativeApi; back presses are offered to it before the
     * default handling.
     */
    public BasicJsInterface jsInterface;

    /**
     * 缓存的虚拟导航键高度
     */
    public int cachedNavHeight = -1;
    /**
     * 用于记录layout布局的params参数，通过设置height的值来调整父布局的高度以达到整体上推的效果
     */
    public FrameLayout.LayoutParams contentParams;
    /**
     * 用于记录上一次可见区域高度，作为判断键盘弹起的辅助
     */
    public int lastVisibleHeight;
    /**
     * 布局层的RootView
     */
    public View contentView;

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    @Override
    public void initView() {
        super.initView();
        String orientation = "";
        if (CustomerProvider.getInstance().getModel() != null) {
            orientation = CustomerProvider.getInstance().getModel().orientation;
        }
        // Only the value "port" changes the orientation here; onDestroy restores the configured
        // orientation either way.
        if ("port".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        jsInterface = new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                CustomerServiceFragment54.this.close();
            }
        };
        // Page scripts reach the bridge under the name basicNativeApi, and its dismiss closes this
        // fragment.
        webView.addJsInterface(jsInterface, "basicNativeApi");
        View navigation = findView(Res.id("thee_navigation_bar"));
        if (navigation != null) {
            Navigation navigationBar = new Navigation(navigation);
            navigationBar.backAction(new Navigation.BackAction() {
                @Override
                public void onBack(View view1) {
                    onBackPressed();
                }
            });
        }
        setupLayoutListener();
        // The subscription is removed in onActivityFinish; until then any user change closes the
        // page through update.
        OperateProvider.getInstance().addUserObserver(this);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        OperateProvider.getInstance().removeUserObserver(this);
    }


    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        // Order matters: shouldCloseOnBack wins first, then the page may consume the event through
        // handleEvent, and only then does the default back handling run.
        if (shouldCloseOnBack()) {
            close();
            return true;
        }
        if (jsInterface != null) {
            if (jsInterface.handleEvent("e_back_pressed")) {
                return true;
            } else {
                return super.onBackPressed();
            }
        } else {
            return super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        //恢复原先的旋转角度
        setOrientation(TheeOperate.getOptions().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        //Fragment还原时重置
        cachedNavHeight = -1;
        // Clearing the cache makes the next adjustment re-read the navigation bar height;
        // requestLayout triggers a layout pass and with it the global layout listener.
        if (contentView != null) {
            contentView.requestLayout();
        }
        super.onResume();
        hideVirtualNavigationIfLandscape();
    }

    public void setupLayoutListener() {
        // For an invalid activity no listener is added, and contentView and contentParams stay
        // null.
        if (!AlChecker.isActivityValid(getActivity())) {
            return;
        }
        contentView = getActivity().findViewById(Res.id("thee_ope_fragment_container"));
        if (contentView != null) {
            // Runs after each layout pass of the tree, so the height follows the keyboard as it
            // opens and closes.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                adjustContentHeight();
                hideVirtualNavigationIfLandscape();
            });
            // The cast requires the container's parent to be a FrameLayout; adjustContentHeight
            // writes the height through these params.
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }
    }

    public final int getNavHeight() {
        // -1 marks an empty cache; the first call reads the height from VirtualKey.
        if (cachedNavHeight == -1) {
            cachedNavHeight = VirtualKey.getVirtualKeyHeight(false, getContext());
        }
        return cachedNavHeight;
    }

    /**
     * 当横屏状态下，虚拟导航键隐藏
     */
    private void hideVirtualNavigationIfLandscape() {
        TheeOptions ops = TheeOperate.getOptions();
        // Acts only when the options say landscape; with no options, nothing is hidden.
        if (ops != null && !ops.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getActivity());
        }
    }

    /**
     * 调整内容高度
     */
    public final void adjustContentHeight() {
        Rect current = new Rect();
        contentView.getWindowVisibleDisplayFrame(current);
        // The visible height is the window area not covered, for example by the keyboard.
        int visibleHeight = current.bottom - current.top;
        // Acting only on a change keeps the requestLayout below from re-triggering this work on
        // every pass; lastVisibleHeight starts at 0, so the first pass always adjusts.
        if (visibleHeight != lastVisibleHeight) {
            // Example: root height 2400 and visible 1400 gives covered 1000, above 600, so the
            // container becomes 1400; visible 2300 gives covered 100, under the quarter, so the
            // height returns to 2400, or 2400 minus the navigation bar height.
            int rootViewHeight = contentView.getRootView().getHeight();
            //计算出被键盘遮挡的可见高度
            int covered = rootViewHeight - visibleHeight;
            //将被遮挡区域作为比例，可区分弹出态等。
            if (covered > rootViewHeight / 4) {
                //弹出态时，修改根布局的可见高度
                contentParams.height = rootViewHeight - covered;
            } else if (AlChecker.isActivityValid(getActivity())) {
                //键盘收起时，重置根布局的高度
                boolean isVirtualKeyShow = getActivity().findViewById(android.R.id.navigationBarBackground) != null && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                        || TheeOperate.getOptions().isPortrait());
                // The navigation bar counts as shown when its background view exists and the
                // requested orientation is not landscape, nor "behind" unless the options say
                // portrait.
                if (isVirtualKeyShow) {
                    contentParams.height = rootViewHeight - getNavHeight();
                } else {
                    //全面屏或不显示导航键
                    contentParams.height = rootViewHeight;
                }
            }
            // 请求重写布局
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification from the user observer closes this page.
        close();
    }
}
