/*
 * Shows the exit-confirmation dialog for a game and reports the user's choice through
 * TheeOperate.OnQuitGameListener. fetchPopup posts the SDK parameters to the exit-popup endpoint,
 * stores the parsed QuitGameModel in the static popupModel and, when a model arrives, downloads
 * its image to app external storage and records the saved path in iconPath. requestQuit reuses
 * that cached model or fetches it first, then builds a QuitGame instance whose showDialog wires
 * two configurable buttons, a close icon and a banner image. The static quitting flag blocks
 * overlapping requests from requestQuit until the dialog's dismiss clears it.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quit game.
 * 退出游戏
 */
public class QuitGame {

    /**
     * Last exit-popup config from fetchPopup; each fetch replaces it, with null when the response
     * carries no data, and showBanner reads it directly.
     */
    public static QuitGameModel popupModel;
    /**
     * Container found in initView; it holds the native WebView that renders the downloaded icon.
     */
    public AlWebView webView;
    /**
     * Image view used when no icon file was saved; assigned in initView and static, so the last
     * dialog's view stays reachable through getIconView.
     */
    public static NetworkImageView iconView;
    /**
     * Time in ms of the last accepted banner tap; it starts at 0, so the first tap always passes
     * isDebounced.
     */
    public long lastClickTime;
    /**
     * Local path of the saved icon, set only after a successful download; while it is empty or
     * null, initView uses the network image view instead of the WebView.
     */
    public static String iconPath;
    public static ActionDialog dialog;
    /**
     * Set by requestQuit and cleared only through setQuitting(false) in the dialog's dismiss, so
     * quit requests made while a dialog is up are dropped.
     */
    public static boolean quitting;
    public static final String exitPopupUrl = ApiProvider.BASE_URL + "game-exitPopup";

    /**
     * Prefetches the popup config and icon with no callback, so a later requestQuit can show the
     * dialog without waiting for the network.
     */
    public static void load() {
        fetchPopup((AlListener<Void>) null);
    }

    public static void requestQuit(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        if (quitting) return;
        quitting = true;
        // With no cached model, the dialog is shown from the fetch callback, which fetchPopup
        // fires only after the icon download attempt; popupModel may still be null there, which
        // yields the default dialog.
        if (popupModel == null) {
            fetchPopup(resultModel -> { // just fetch, do not report failure.
                final QuitGame quitGame = new QuitGame();
                quitGame.showDialog(activity, listener, popupModel);
            });
        } else {
            final QuitGame quitGame = new QuitGame();
            quitGame.showDialog(activity, listener, popupModel);
        }
    }

    /**
     * Accepts a tap only if at least 1000 ms have passed since the last accepted one, and a
     * rejected tap does not move the window. Example: accepted at 5000, taps at 5400 and 5900 are
     * rejected, 6000 passes (difference 1000) and becomes the new reference.
     */
    public final boolean isDebounced() {
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) < 1000) {
            return true;
        }
        lastClickTime = curClickTime;
        return false;
    }

    /**
     * A null model means the fallback dialog: the left button quits and the right button opens the
     * vending app home screen. A non-null model missing leftButton or rightButton falls back to the
     * same default for that button.
     */
    public final void showDialog(final Activity activity,
                            final TheeOperate.OnQuitGameListener listener,
                            final QuitGameModel model) {
        // Each button takes its label from the "name" key and its action from the "func" key of
        // the model's leftButton or rightButton JSON.
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(model == null || model.leftButton == null ? Res.getString(Res.string("thee_ope_quit_game"))
                                : model.leftButton.optString("name"),
                        (dialog1, which) -> {
                            // Button and action names go into the shared EventId.EventAttribute
                            // fields before the click report at the end of the handler.
                            EventId.EventAttribute.exitPopButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_left_button"));
                            OperateProvider.getInstance().getAntiPresenter().onQuitClicked();
                            dialog1.dismiss();
                            // Quitting is the left button's default: no model, no leftButton, or
                            // func "kill_process". Any other unrecognised func only closes the
                            // dialog.
                            if (model == null || model.leftButton == null || "kill_process".equals(model.leftButton.optString("func"))) {
                                EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                                // Posted to the main looper; the cloud prompt is requested first,
                                // then the listener is told to quit with true.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    ApiMain.showCloudQuickPrompt(activity,
                                            Res.string("thee_ope_cloud_quick_trace"),
                                            Res.string("thee_ope_cloud_quick_from"),
                                            Res.string("thee_ope_cloud_quick_prompt"));

                                    listener.onQuitGame(true);

                                }, 600); // 关闭防意外退出弹窗后，延迟调用退出方法
                            } else if ("3387APP".equals(model.leftButton.optString("func"))) {
                                EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                // Parses the button's "enter" object into a protocol action, then
                                // makes sure actionArgs.extra and extra.data both exist so the
                                // trace string can be attached under extra before startProtocol
                                // runs.
                                final OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                                protocolSupportModel.parse(model.leftButton.optJSONObject("enter"));
                                try {
                                    JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
                                    if (extra == null) {
                                        extra = new JSONObject();
                                        protocolSupportModel.actionArgs.put("extra", extra);
                                    }
                                    JSONObject data = extra.optJSONObject("data");
                                    if (data == null) {
                                        data = new JSONObject();
                                        extra.put("data", data);
                                    }
                                    // Trace records that the launch came from an exit-popup
                                    // button, tagged with the button's name.
                                    String externalTrace = new FromPathBuilder()
                                            .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")),
                                                    "name", model.leftButton.optString("name"))
                                            .build();
                                    extra.put("intent_external_trace", externalTrace);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                OperateActionImpl.startProtocol(activity, protocolSupportModel);
                                // The game keeps running after launching the other app, hence
                                // onQuitGame(false).
                                listener.onQuitGame(false);
                            } else {
                                EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                listener.onQuitGame(false);
                            }
                            EventReport.reportExitPopClick();
                        })
                .positiveButton(model == null || model.rightButton == null ? Res.getString(Res.string("thee_ope_quit_more_game"))
                                : model.rightButton.optString("name"),
                        (dialog1, which) -> {
                            EventId.EventAttribute.exitPopButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_right_button"));
                            dialog1.dismiss();
                            // Right-button funcs are checked in order: the app-launch func,
                            // "kill_process", then "dismiss"; anything else, including a missing
                            // model or button, falls through to the vending app home screen.
                            if (model != null && model.rightButton != null && "3387APP".equals(model.rightButton.optString("func"))) {
                                EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                // Same extra/data preparation and trace as the left button, but
                                // with the right button's name.
                                final OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                                protocolSupportModel.parse(model.rightButton.optJSONObject("enter"));
                                try {
                                    JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
                                    if (extra == null) {
                                        extra = new JSONObject();
                                        protocolSupportModel.actionArgs.put("extra", extra);
                                    }
                                    JSONObject data = extra.optJSONObject("data");
                                    if (data == null) {
                                        data = new JSONObject();
                                        extra.put("data", data);
                                    }
                                    String externalTrace = new FromPathBuilder()
                                            .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")),
                                                    "name", model.rightButton.optString("name"))
                                            .build();
                                    extra.put("intent_external_trace", externalTrace);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                OperateActionImpl.startProtocol(activity, protocolSupportModel);
                                listener.onQuitGame(false);
                            } else if (model != null && model.rightButton != null && "kill_process".equals(model.rightButton.optString("func"))) {
                                EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                                // Same delayed quit path as the left button's default.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    ApiMain.showCloudQuickPrompt(activity,
                                            Res.string("thee_ope_cloud_quick_trace"),
                                            Res.string("thee_ope_cloud_quick_from"),
                                            Res.string("thee_ope_cloud_quick_prompt"));

                                    listener.onQuitGame(true);

                                }, 600);
                            } else if (model != null && model.rightButton != null && "dismiss".equals(model.rightButton.optString("func"))) {
                                EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                listener.onQuitGame(false);
                            } else {
                                // The trace uses the built-in "more games" label because this
                                // branch has no button name from the model to use.
                                new VendingAppAction().setExternalTraceFormatted(
                                        Res.string("thee_ope_vending_app_from_exit_pop_btn"), "name", Res.getString(Res.string("thee_ope_quit_more_game"))
                                ).setHomeIntent().startOrDownload(activity);
                                EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                                listener.onQuitGame(false);
                            }
                            EventReport.reportExitPopClick();
                        })
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(Res.layout("thee_ope_quit_dialog"));

        // Anonymous ActionDialog supplies the view binding and hooks show and dismiss for event
        // reporting and for resetting the quitting flag.
        dialog = new ActionDialog(activity, builder) {
            @Override
            public void initView() {
                TextView title = findViewById(Res.id("thee_ope_quit_dialog_title"));
                // With no model the layout's own title stays; exitPopTitle records whichever text
                // ends up shown.
                if (model != null) {
                    title.setText(Html.fromHtml(model.title));
                }
                EventId.EventAttribute.exitPopTitle = title.getText().toString();
                // The close icon counts as closing the popup, never as quitting.
                bindClick(Res.id("thee_ope_quit_dialog_iv_close"), (v) -> {
                    EventId.EventAttribute.exitPopButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_button"));
                    EventId.EventAttribute.exitPopAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                    EventReport.reportExitPopClick();
                    dismiss();
                    listener.onQuitGame(false);
                });

                webView = findViewById(Res.id("thee_ope_quit_dialog_web"));
                webView.setTranslate();
                // The WebView's progress bar is hidden because it only ever shows a local image
                // here.
                webView.findViewById(Res.id("thee_smooth_progress_bar")).setVisibility(View.GONE);
                WebView _w = (WebView) webView.findViewById(Res.id("thee_native_webview"));
                if (!TextUtils.isEmpty(getIconPath())) {
                    _w.loadDataWithBaseURL(null, buildHtmlOf(QuitGame.this, "file://" + getIconPath()),
                            null, null, null);
                    // Only ACTION_DOWN opens the banner, and returning false leaves the touch to
                    // the WebView; rapid repeats are filtered by isDebounced in showBanner.
                    _w.setOnTouchListener((v, event) -> {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                showBannerOf(QuitGame.this, activity);
                                break;
                        }
                        return false;
                    });
                } else {
                    iconView = findViewById(Res.id("thee_ope_quit_dialog_NetIv"));
                    iconView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    // A null model loads an empty URL with the default exit icon as placeholder;
                    // any load error also falls back to that icon.
                    NetworkImageLoader.newInstance(3)
                            .url((model == null) ? "" : model.imageUrl)
                            .extraHeaders("referer", "https://sdk.3387.com")
                            .defaultImageResId((model == null) ? Res.drawable("thee_ope_exit_default_ic")
                                    : Res.drawable("ct_account_dialog_conner_bg"))
                            .errorImageResId(Res.drawable("thee_ope_exit_default_ic"))
                            .into(iconView);
                    iconView.setOnClickListener((v) -> {
                        showBannerOf(QuitGame.this, activity);
                    });
                }

            }

            @Override
            public void dismiss() {
                // Calls super first, then clears quitting so the next requestQuit can open a new
                // dialog.
                super.dismiss();
                QuitGame.setQuitting(false);
            }

            @Override
            public void show() {
                super.show();
                // The show event is reported only after the dialog is on screen.
                EventReport.reportExitPopShow();
            }

        };
        dialog.show();
    }

    /**
     * Static bridges let the anonymous dialog call the enclosing instance's methods through
     * QuitGame.this.
     */
    public static String buildHtmlOf(QuitGame quitGame, String url) {
        return quitGame.buildHtml(url);
    }

    public static void showBannerOf(QuitGame quitGame, Activity activity) {
        quitGame.showBanner(activity);
    }

    public static NetworkImageView setIconView(NetworkImageView nIV) {
        return iconView = nIV;
    }

    public static String getIconPath() {
        return iconPath;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setQuitting(boolean quit) {
        return quitting = quit;
    }

    public static NetworkImageView getIconView() {
        return iconView;
    }

    /**
     * Opens the banner target: popupModel.enter as a protocol action with an exit-banner trace, or
     * the vending app home screen when no model is cached. It reads the static popupModel, not the
     * model passed to showDialog.
     */
    public final void showBanner(final Activity activity) {// 不响应连续点击区域
        if (isDebounced()) return;
        EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
        EventId.EventAttribute.exitPopButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_banner"));
        final OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
        if (popupModel != null) {
            protocolSupportModel.parse(popupModel.enter);
            try {
                JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
                if (extra == null) {
                    extra = new JSONObject();
                    protocolSupportModel.actionArgs.put("extra", extra);
                }
                JSONObject data = extra.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                    extra.put("data", data);
                }
                String externalTrace = new FromPathBuilder()
                        .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_banner"))).build();
                extra.put("intent_external_trace", externalTrace);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OperateActionImpl.startProtocol(activity, protocolSupportModel);
        } else {
            new VendingAppAction().setExternalTraceRes(Res.string("thee_ope_vending_app_from_exit_pop_banner"))
                    .setHomeIntent().startOrDownload(activity);
        }
        EventReport.reportExitPopClick();
    }

    /**
     * Wraps the image in a full-viewport page; the reset style removes default margins and
     * object-fit: cover fills the page without distortion, cropping if needed.
     */
    public final String buildHtml(String url) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "    <title>img</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <img src=\"" +
                url +
                "\" style=\"width: 100%; height: 100%; display:block; object-fit: cover;\">\n" +
                "</body>\n" +
                "</html>";
    }

    /**
     * The listener receives the icon download result, or null when there is no model or no
     * external files directory; the model itself is read through popupModel.
     */
    public static void fetchPopup(final AlListener<Void> listener) {
        final ChainedMap finalApiParamMap = OperateProvider.getInstance().getParams();
        Request.post()
                .api(exitPopupUrl)
                .body(finalApiParamMap)
                .execute(QuitGameModel.class, resultModel -> {
                    // Overwrites any cached model, even with null.
                    popupModel = resultModel.data();
                    if (popupModel != null) {
                        EventId.EventAttribute.exitPopId = popupModel.id;

                        File externalFilesDir = AlContext.appContext().getExternalFilesDir(null);
                        if (externalFilesDir != null) {
                            final String path = SdkFileIO.join(externalFilesDir.getAbsolutePath(), "exit_icon");
                            // The filename keeps the URL's extension: ".../pic.png" gives
                            // "exit.png". A URL with no dot makes lastIndexOf return -1, so the
                            // whole URL becomes the extension.
                            final String filename = (popupModel == null) ? "" : ("exit" +
                                            "." +
                                            popupModel.imageUrl.substring(
                                                    popupModel.imageUrl.lastIndexOf(".") + 1));
                            String dstFilePath = SdkFileIO.join(path, filename);
                            if (!TextUtils.isEmpty(dstFilePath)) {
                                downloadIcon(dstFilePath, popupModel.imageUrl, resultModel0 -> {
                                    if (resultModel0.success()) {
                                        // iconPath changes only on success, so a failed download
                                        // keeps any earlier path.
                                        iconPath = dstFilePath;
                                    }
                                    if (listener != null) {
                                        listener.onFinished(resultModel0);
                                    }
                                });
                            } else {
                                if (listener != null) {
                                    listener.onFinished(null);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFinished(null);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFinished(null);
                        }
                    }
                });
    }

    /**
     * GET with a referer header; the response body bytes go to saveFile, and a response with no
     * data reports AlResult.BAD.
     */
    public static void downloadIcon(final String dstFilePath, final String iconUrl, final AlListener<Void> listener) { // void success.
        Request.get()
                .api(iconUrl)
                .header("referer", "https://sdk.3387.com")
                .execute(resultModel -> {
                    if (resultModel.data() != null) {
                        saveFile(dstFilePath, resultModel.data().data(), listener);
                    } else {
                        listener.onFinished(AlResult.BAD);
                    }
                });
    }

    /**
     * Writes the whole byte array, replacing earlier file contents, once SdkFileIO.touchIfNeed
     * returns true; any exception while writing reports BAD.
     */
    public static void saveFile(String dstFilePath, byte[] body, AlListener<Void> listener) {
        File dstFile = new File(dstFilePath);
        if (SdkFileIO.touchIfNeed(dstFile)) {
            try {
                FileOutputStream fos = new FileOutputStream(dstFile);
                fos.write(body, 0, body.length);
                fos.flush();
                fos.close();
                listener.onFinished(AlResult.OK);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFinished(AlResult.BAD);
            }
        } else {
            if (listener != null) {
                listener.onFinished(AlResult.BAD);
            }
        }
    }

    /**
     * Parsed exit-popup config; optString turns missing keys into "" and optJSONObject turns them
     * into null, and a null leftButton or rightButton selects that button's default in showDialog.
     */
    public static class QuitGameModel implements com.mivaria.operate.support.network.ResponseModel {

        public String id;
        public String title;
        public String imageUrl;
        public JSONObject enter;
        public JSONObject leftButton;
        public JSONObject rightButton;

        @Override
        public boolean isSuccess(int i, JSONObject jsonObject) {
            // A response counts as successful only when JSONLint accepts a code of 0 and a
            // non-empty result.
            return new JSONLint().same(0, "code").notEmpty("result").on(jsonObject);
        }

        @Override
        public void parse(JSONObject jsonObject) {
            id = jsonObject.optString("id");
            title = jsonObject.optString("title");
            imageUrl = jsonObject.optString("image");
            enter = jsonObject.optJSONObject("enter"); // banner img action.
            leftButton = jsonObject.optJSONObject("left_button");
            rightButton = jsonObject.optJSONObject("right_button");
        }
    }

}
