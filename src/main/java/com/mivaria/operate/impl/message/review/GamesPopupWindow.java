/*
 * Builds and shows the native games popup from a GamesPopupWindowModel: a header, a main action
 * button, a close icon and one row per game, each row with its own button. The main button and
 * each row button choose one of three actions at click time: open the vending screen when route
 * apps exist, install a package that is already downloaded, or open a detail view and dismiss this
 * popup. Exposure and click events are reported when the popup shows, when rows are added or
 * scrolled fully into view, and when buttons are pressed. Each game's exposed flag keeps its card
 * from being reported twice. A static counter and a shared receiver tie package-install broadcasts
 * to the lifetime of the popups that are showing.
 */
package com.mivaria.operate.impl.message.review;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.RoundedWebView;
import com.mivaria.operate.support.download.WebkitDownloader;

class GamesPopupWindow extends BasePopupWindow {

    /**
     * Shared by all popups. It is registered on the first show, then unregistered and cleared when
     * the last showing popup is dismissed, so the next show registers it again.
     */
    public static InstallReceiver installReceiver;

    /**
     * Number of popups opened by showGamesPopup that have not yet been dismissed; it is raised
     * once per show and lowered once in each dismiss listener.
     */
    private static int showingPopups;

    /**
     * Highest zero-based row position that bindGameItems reports as exposed as soon as the row is
     * built; rows further down are reported only once they are scrolled fully into view.
     */
    public static final int MAX_EXPOSED_ITEMS = 3;

    public GamesPopupWindow() {
    }

    /**
     * Inflates and shows the layout first, then wires texts, clicks, rows and exposure tracking,
     * and finally registers the resume callback and, if none exists, the install receiver, all in
     * one pass before the user can tap anything.
     */
    public static void showGamesPopup(final GamesPopupWindowModel model, final String classifyId) {
        final String key = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_games"));
        // The exposure event carries whether the main package is already fully downloaded, checked
        // through its download projection.
        ImplEventReport.reportFloatingLayerExposure(key, DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())), null);
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        View rootV = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_native_download_layout"));
        PopupWindow pw = showPopup(rootV);
        TextView upTV = rootV.findViewById(Res.id("thee_ope_impl_download_tv_points"));
        // The top text is parsed as HTML, so markup sent by the server renders as styled text.
        BasePopupWindow.setTextOrHide(upTV, Html.fromHtml(model.getTopText()));
        TextView midTV = rootV.findViewById(Res.id("thee_ope_impl_download_tv_title"));
        BasePopupWindow.setTextOrHide(midTV, model.getContent());
        final TextView btnTV = rootV.findViewById(Res.id("thee_ope_impl_download_tv_app"));
        // Label rule, repeated in the dialog callback and the resume callback: the "more games"
        // string when route apps exist or the main package is downloaded, otherwise the server's
        // bottom text. For example, with no route apps and a finished download, the button reads
        // "more games" and a click installs.
        String showTxt = DownloadHandler.hasRouteApps() || DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())) ? DLLRes.getString(Res.string("thee_ope_impl_download_more_games")) : model.getBottomText();
        BasePopupWindow.setTextOrHide(btnTV, showTxt);
        btnTV.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // Branch order matters: route apps win even when a download has finished, and the
                // network check guards only the detail branch.
                if (DownloadHandler.hasRouteApps()) {
                    new ImplVendingAppAction().openHomeClassify(classifyId);
                } else if (DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl()))) {
                    // The receiver was set up when this popup was shown and is cleared only when
                    // the count of showing popups reaches zero, so it is present here. The main
                    // package passes false with no id or name, while the row buttons pass true
                    // with the game's id and name.
                    getInstallReceiver().setInstallTarget(false, null, null);
                    DownloadHandler.installApk(WebkitDownloader.getProjection(model.getApkUrl()));
                } else {//show apk detail
                    if (Device.noAvailableNetwork()) {
                        DLLToast.show(Res.string("thee_ope_clicker_network_error_normal"));
                        return;
                    }

                    // When the dialog reports a result, the button label is recomputed with the
                    // same rule as above. The result value itself is ignored.
                    DownloadDialog dialog = new DownloadDialog(model.getApkLogo(), model.getApkLogoTitle(), model.getApkUrl(), result -> {
                        String showTxt1 = DownloadHandler.hasRouteApps() || DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())) ? DLLRes.getString(Res.string("thee_ope_impl_download_more_games")) : model.getBottomText();
                        BasePopupWindow.setTextOrHide(btnTV, showTxt1);
                    });
                    dialog.show();
                    // Dismissing runs the dismiss listener below, which unregisters the resume
                    // callback and may drop the shared receiver.
                    pw.dismiss();
                }
                // The click is reported with the button's text as it stands after the branch has
                // run.
                String value = btnTV.getText().toString();
                ImplEventReport.reportFloatingLayerClick(key, value, DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())), null);
            }
        });
        ImageView closeIV = rootV.findViewById(Res.id("thee_ope_impl_download_iv_close"));
        // The close icon dismisses first and then reports the click with the close label rather
        // than the button text.
        closeIV.setOnClickListener(v -> {
            pw.dismiss();
            String value = DLLRes.getString(Res.string("thee_ope_impl_event_close"));
            ImplEventReport.reportFloatingLayerClick(key, value, DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())), null);
        });

        //Dynamically configure game item information
        bindGameItems(model, rootV, pw);
        //Listen for the exposure of games and track them
        trackItemExposure(model, rootV);

        // Recomputes the button label whenever any activity of the application resumes, for
        // example after the user returns from the installer. A finished download or newly
        // available route apps then show up on the button.
        ActivityLifecycle al = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity activity) {
                String showTxt = DownloadHandler.hasRouteApps() || DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())) ? DLLRes.getString(Res.string("thee_ope_impl_download_more_games")) : model.getBottomText();
                BasePopupWindow.setTextOrHide(btnTV, showTxt);
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(al);
        // Only a show that finds no receiver registers one; popups shown while it exists reuse it.
        if (installReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package"); // Filter package-related broadcasts
            installReceiver = new InstallReceiver(false, null, null);
            AlLog.v("[INSTALL] register install receiver, %s", installReceiver.getClass());
            ReceiverCompat.registerReceiver(installReceiver, filter);
        }
        showingPopups++;
        // Dismiss undoes the lifecycle registration; the last showing popup's dismiss also
        // unregisters and clears the shared receiver.
        pw.setOnDismissListener(() -> {
            activity.getApplication().unregisterActivityLifecycleCallbacks(al);
            // Pre-decrement: with two popups showing, the first dismiss takes the count from 2 to
            // 1 and keeps the receiver; the second takes it to 0 and unregisters it.
            if (--showingPopups == 0 && installReceiver != null) {
                AlLog.v("[INSTALL] unregister install receiver, %s", installReceiver.getClass());
                activity.getApplication().unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        });
    }

    /**
     * Returns null when no popup from showGamesPopup is showing.
     */
    public static InstallReceiver getInstallReceiver() {
        return installReceiver;
    }

    /**
     * Adds one row per game to the list layout in model order, so child i of the layout matches
     * games.get(i), which trackItemExposure relies on. The rows near the top are reported as
     * exposed while they are being built.
     */
    public static void bindGameItems(final GamesPopupWindowModel model, final View rootV, final PopupWindow pw) {
        LinearLayout l1 = rootV.findViewById(Res.id("thee_ope_impl_download_l1"));
        int index = 0;
        for (final GamesPopupWindowModel.GameInfo gi : model.getGames()) {
            View itemV = DLLRes.inflate(DLLImplApk.singleton().getProvider().gameActivity(), Res.layout("thee_ope_impl_window_native_download_item"));
            TextView titleTV = itemV.findViewById(Res.id("thee_ope_impl_games_tv_title"));
            TextView contentTV = itemV.findViewById(Res.id("thee_ope_impl_games_tv_content"));
            TextView labelTV = itemV.findViewById(Res.id("thee_ope_impl_games_tv_label"));
            final TextView downloadTV = itemV.findViewById(Res.id("thee_ope_impl_games_tv_download"));
            View vView = itemV.findViewById(Res.id("thee_ope_impl_games_view_margin"));
            index++;
            // The spacer under a row is hidden only for the last row: with three games, rows 1 and
            // 2 keep it and row 3 drops it.
            vView.setVisibility(index == model.getGames().size() ? View.GONE : View.VISIBLE);

            final RoundedWebView logoWV = itemV.findViewById(Res.id("thee_ope_impl_games_rwv_logo"));
            logoWV.setCornerRadius(DLLRes.dip2px(10.0F));

            titleTV.setText(gi.getName());
            contentTV.setText(gi.getGameTag());
            labelTV.setText(gi.getDesc());

            // The logo page is fitted to the view's width with zoom and scroll bars turned off, so
            // it behaves as a static image.
            WebSettings ws = logoWV.getSettings();
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);
            ws.setSupportZoom(false);
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            logoWV.setBackgroundColor(Color.TRANSPARENT);
            logoWV.setVerticalScrollBarEnabled(false);
            logoWV.setHorizontalScrollBarEnabled(false);

            downloadTV.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    // Same three-way choice as the main button, but per game: the vending detail
                    // page, an install of this game's own projection (built from its hidden
                    // package value and id), or the game detail popup.
                    if (DownloadHandler.hasRouteApps()) {
                        new ImplVendingAppAction().openGameDetail(gi.getId(), gi.getName());
                    } else if (DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gi.getHideSpedApk(), gi.getId()))) {
                        getInstallReceiver().setInstallTarget(true, gi.getId(), gi.getName());
                        DownloadHandler.installApk(WebkitDownloader.getProjection(gi.getHideSpedApk(), gi.getId()));
                    } else {//show game detail
                        GamePopupWindow.showGameDetail(gi);
                        pw.dismiss();
                    }
                    String key = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_games"));
                    // The item ID is built from the game's id and name through a format string,
                    // and the same ID is used for click and exposure events.
                    String itemID = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), new Object[]{gi.getId(), gi.getName()});
                    ImplEventReport.reportFloatingLayerClick(key, downloadTV.getText().toString(), DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gi.getHideSpedApk(), gi.getId())), itemID);
                }
            });
            logoWV.loadUrl(gi.getLogo());

            l1.addView(itemV);

            // index was already advanced, so the zero-based position is index - 1
            if (index - 1 <= GamesPopupWindow.MAX_EXPOSED_ITEMS && !gi.getExposed()) {
                String itemID = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), new Object[]{gi.getId(), gi.getName()});
                // The exposure carries the download state of the popup's main package, not the
                // state of this row's game.
                ImplEventReport.reportCardExposure(DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())), itemID);
                gi.setExposed(true);
            }
        }
    }

    /**
     * Track the exposure of individual products in the product list
     */
    public static void trackItemExposure(GamesPopupWindowModel model, View rootV) {
        ScrollView scv = rootV.findViewById(Res.id("thee_ope_impl_download_scv"));
        LinearLayout l1 = rootV.findViewById(Res.id("thee_ope_impl_download_l1"));
        // Runs on every scroll change. A row counts only when it lies fully between scrollY and
        // scrollY plus the view height. For example, with scrollY 200 and height 600, a row
        // spanning 250 to 700 is reported and a row spanning 150 to 400 is not.
        scv.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int scrollY = scv.getScrollY();
            int vHeight = scv.getHeight();
            int compareVal = scrollY + vHeight;
            for (int i = 0; i < l1.getChildCount(); i++) {
                View itemV = l1.getChildAt(i);
                if (itemV.getTop() >= scrollY && itemV.getBottom() <= compareVal) {
                    // The child index doubles as the game index because bindGameItems added
                    // exactly one row per game, in order.
                    GamesPopupWindowModel.GameInfo gi = model.getGames().get(i);
                    if (gi.getExposed()) {
                        continue;
                    }
                    String itemID = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), new Object[]{gi.getId(), gi.getName()});
                    ImplEventReport.reportCardExposure(DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(model.getApkUrl())), itemID);
                    gi.setExposed(true);
                }
            }
        });
    }

}
