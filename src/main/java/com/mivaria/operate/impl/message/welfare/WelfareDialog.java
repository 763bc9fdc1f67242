/*
 * Non-modal floating dialog that shows a welfare image near the top-left of the game activity.
 * initView sizes the window, shows the image named by model.localPath, and reports an exposure. A
 * GIF is rendered in a WebView from generated HTML that points at the local file; a PNG comes from
 * the shared ImageLoader cache. If neither is ready, the dialog dismisses at once. Touching the
 * image launches the model's enter action and dismisses; the close button only dismisses. Both
 * report a click.
 */
package com.mivaria.operate.impl.message.welfare;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.io.File;

public class WelfareDialog extends AbsDialog {

    public final WelfareModel model;

    /**
     * Setting the owner activity lets the touch handler pass it to launchProtocol via
     * getOwnerActivity.
     */
    public WelfareDialog(Activity activity, WelfareModel model) {
        super(activity, new Builder().layout(Res.layout("thee_ope_welfare_floater_dialog")));
        setOwnerActivity(activity);
        this.model = model;
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the game behind it.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // This replaces the transparent resource just set with an empty ColorDrawable, whose
            // colour is 0, which is also transparent.
            window.setBackgroundDrawable(new ColorDrawable());
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            params.dimAmount = 0f;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // The vertical offset is 150 dp in portrait and 40 dp in landscape. The width is 240
            // dp when compatNotch is true and 200 dp otherwise; the height is always 199 dp.
            params.y = DLLRes.dip2px(DLLImplApk.singleton().getProvider().isPortrait() ? 150f : 40f);
            params.width = DLLRes.dip2px(DLLImplApk.singleton().getProvider().compatNotch() ? 240f : 200f);
            params.height = DLLRes.dip2px(199f);
            window.setAttributes(params);

            View contentView = window.getDecorView().findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                View childView = ((ViewGroup) contentView).getChildAt(0);
                // The cast requires the first content child to use MarginLayoutParams; any other
                // type throws here.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
                layoutParams.leftMargin = DLLRes.dip2px(16f);
                childView.setLayoutParams(layoutParams);
            }
        }
    }

    public final void showImageFile(String localPath) {
        // A null or empty path means no image source was chosen, so the dialog closes.
        if (TextUtils.isEmpty(localPath)) {
            dismiss();
            return;
        }
        WebView webView = findViewById(Res.id("thee_ope_impl_webview_parent"));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundDrawable(null);
        configureWebView(webView);

        // The GIF branch needs a file that exists and is non-empty, because the download started
        // by Welfare.loadImage may not have finished or may have failed.
        if (localPath.endsWith(Welfare.GIF_SUFFIX) && new File(localPath).exists() && new File(localPath).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL(null, buildHtml("file://" + localPath), null, null, null);
            findViewById(Res.id("thee_ope_impl_special_shaped_iv_pic")).setVisibility(View.GONE);
            bindClickTracking(webView);
        } else if (localPath.endsWith(Welfare.PNG_SUFFIX) && Welfare.imageLoader.getBitmap(localPath) != null) {
            webView.setVisibility(View.GONE);
            ImageView ivPic = findViewById(Res.id("thee_ope_impl_special_shaped_iv_pic"));
            ivPic.setVisibility(View.VISIBLE);
            ivPic.setImageBitmap(Welfare.imageLoader.getBitmap(localPath));
            bindClickTracking(ivPic);
        } else {
            // An unknown suffix, a missing file or a bitmap not yet cached all close the dialog.
            dismiss();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        applyWindowLayout();
        showImageFile(model.localPath);
        // Exposure is tracked even when showImageFile has already dismissed the dialog.
        Tracker.take("floating_layer_exposure")
                .put("current_page", DLLRes.getString(Res.string("thee_ope_recall_report_welfare")))
                .put("item_id", "")
                .put("additional_information", model.title)
                .put("additional_information_2", model.groupId).commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public final void configureWebView(WebView webView) {
        //设置js
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(0);
        settings.setLoadsImagesAutomatically(true);
        setUserAgent(AlContext.options().userAgent(), webView);
    }

    public void setUserAgent(String userAgent, WebView webView) {
        // The configured agent is appended after the WebView's default, separated by a space. An
        // empty configured agent changes nothing; an empty default leaves the configured agent on
        // its own.
        if (!TextUtils.isEmpty(userAgent)) {
            String userAgentString = webView.getSettings().getUserAgentString();
            if (!TextUtils.isEmpty(userAgentString)) {
                userAgent = userAgentString + " " + userAgent;
            }
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    /**
     * Builds a page whose single img stretches to the full width and height of the viewport.
     */
    public final String buildHtml(String imageUrl) {
        return "<!DOCTYPE html><html><head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head><body>" +
                "    <img src=" + "\"" + imageUrl + "\"" +
                " style=\"width: 100%;height: 100%;\"/>" +
                "</body></html>";
    }

    public void bindClickTracking(View view) {
        // A single TrackEvent is shared by the touch and close handlers, and element_name is set
        // just before each commit.
        TrackEvent trackEvent = Tracker.opt("floating_layer_click");
        trackEvent.put("current_page", DLLRes.getString(Res.string("thee_ope_recall_report_welfare")))
                .put("item_id", "")
                .put("additional_information", model.title)
                .put("additional_information_2", model.groupId);

        // Only ACTION_DOWN launches the enter action and commits the click, but every touch event
        // dismisses the dialog. Returning false leaves the event unconsumed.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                OperateActionImpl.ProtocolSupportModel supportModel = new OperateActionImpl.ProtocolSupportModel();
                supportModel.parse(model.enterAction);
                OperateActionImpl.launchProtocol(getOwnerActivity(), supportModel);
                trackEvent.put("element_name", DLLRes.getString(Res.string("thee_ope_recall_report_welfare_look"))).commit();
            }
            dismiss();
            return false;
        });

        ImageView close = findViewById(Res.id("thee_ope_impl_special_shaped_iv_close"));
        close.setOnClickListener(v -> {
            trackEvent.put("element_name", DLLRes.getString(Res.string("thee_ope_recall_report_welfare_close"))).commit();
            dismiss();
        });

    }
}
