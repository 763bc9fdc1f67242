/*
 * Shows a review popup over the game activity, but only when the provider reports a logged-in
 * user. It fills four text views from a ReviewPopupWindowModel and wires three buttons. The
 * positive button submits a positive assessment and, depending on the server reply, replaces the
 * popup's content with a download container or a download-completed container. The negative button
 * submits a negative assessment, shows a spinner, then fetches games and swaps this popup for a
 * games popup. Close dismisses the popup and reports which of the three states was visible. The
 * bind methods expect views from the layout that showEvaluation inflates and the PopupWindow that
 * shows it.
 */
package com.mivaria.operate.impl.message.review;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.progress.CircleProgressController;

import org.json.JSONObject;

class ReviewPopupWindow extends BasePopupWindow {

    public static void showEvaluation(ReviewPopupWindowModel modelData) {
        // With no uid the method returns before any exposure report or inflation, so nothing is
        // shown or tracked.
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            return;
        }
        // The same event label is passed to both click handlers, so exposure and clicks are
        // reported under one page name.
        String event = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_evaluation"));
        ImplEventReport.reportFloatingLayerExposure(event, null, null);

        View view = DLLRes.inflate(DLLImplApk.singleton().getProvider().gameActivity(), Res.layout("thee_ope_impl_window_evaluation_layout"));
        PopupWindow popupWindow = showPopup(view);

        TextView points = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_points"));
        TextView tvContent = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_content"));
        TextView positive = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_positive"));
        TextView negative = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_negative"));
        ImageView ivProcess = view.findViewById(Res.id("thee_ope_impl_evaluation_iv_process"));

        // The top text is parsed as HTML before it is set; the other three texts are set as plain
        // strings.
        setTextOrHide(points, Html.fromHtml(modelData.getTop()));
        setTextOrHide(tvContent, modelData.getContent());
        setTextOrHide(positive, modelData.getFirstButtonText());
        setTextOrHide(negative, modelData.getSecondButtonText());

        // The root view and the evaluation container are handed over so the download containers
        // can be shown in place of the evaluation content.
        ReviewPopupWindow.bindPositiveClick(modelData, positive, event, view, view.findViewById(Res.id("thee_ope_impl_evaluation_container")), popupWindow);
        ReviewPopupWindow.bindNegativeClick(modelData, negative, event, ivProcess, positive, popupWindow);
        ReviewPopupWindow.bindCloseClick(view, popupWindow);
    }

    public static void bindPositiveClick(ReviewPopupWindowModel modelData,
                                         final TextView positive,
                                         final String event,
                                         final View view,
                                         final View evaluationContainer,
                                         final PopupWindow popupWindow) {
        positive.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The button's current label is reported before the network call starts.
                ImplEventReport.reportFloatingLayerClick(event, positive.getText().toString(), null, null);
                PopupWindowController.submitAssessment(true, result -> {
                    if (result.success()) {
                        JSONObject data = result.data();
                        // A has_app_download value of 1 selects the download container. Any other
                        // value selects the completed container, including a missing key, for
                        // which optInt gives 0.
                        int hasAppDownload = data.optInt("has_app_download");

                        boolean isSuccess = hasAppDownload == 1;
                        // When app_download_detail is absent, url stays "" and expireTime stays 0,
                        // and these defaults still reach H5DownloadContainer if has_app_download
                        // is 1.
                        String url = "";
                        long expireTime = 0;
                        JSONObject downloadModel = data.optJSONObject("app_download_detail");
                        if (downloadModel != null) {
                            url = downloadModel.optString("web_url");
                            expireTime = downloadModel.optLong("expired_time");
                        }

                        if (isSuccess) {
                            H5DownloadContainer.show(modelData.getLogo(), url, expireTime, view, evaluationContainer, popupWindow);
                        } else {
                            H5DownloadCompletedContainer.show(view, evaluationContainer, popupWindow);
                        }
                    } else {
                        // A failed submission only shows a toast; the popup keeps its evaluation
                        // content.
                        DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
                    }
                });
            }
        });
    }

    public static void bindNegativeClick(ReviewPopupWindowModel modelData,
                                         final TextView negative,
                                         final String event,
                                         final ImageView process,
                                         final TextView positive,
                                         final PopupWindow popupWindow) {
        negative.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                ImplEventReport.reportFloatingLayerClick(event, negative.getText().toString(), null, null);
                // While the request is pending, a white spinner runs in the process image, the
                // positive button is disabled and the negative label is cleared. The failure path
                // and the games-fetch callback both undo these three steps.
                CircleProgressController.apply(process, Color.WHITE, 1);
                positive.setClickable(false);
                negative.setText("");
                PopupWindowController.submitAssessment(false, r -> {
                    // A failed submission restores the buttons and spinner through
                    // handleNetworkError and stops before any games fetch.
                    if (!r.success()) {
                        ReviewPopupWindow.handleNetworkError(positive, negative, modelData, process);
                        return;
                    }
                    // If the popup was already dismissed, for example by the close button, no
                    // games are fetched.
                    if (!popupWindow.isShowing()) {
                        return;
                    }
                    PopupWindowController.fetchDownloadGames(modelData.getId(), result -> {
                        if (result.success()) {
                            // On success the games popup is shown first and this popup is
                            // dismissed after it.
                            GamesPopupWindow.showGamesPopup(result.data(), ImplOpeProvider.getInstance().getConfigModel().popupConfig.gamesConfig);
                            popupWindow.dismiss();
                        } else {
                            DLLToast.show(result.message());
                        }
                        // These restore steps run whether the games fetch succeeded or failed.
                        positive.setClickable(true);
                        setTextOrHide(negative, modelData.getSecondButtonText());
                        CircleProgressController.stop(process);
                    });
                });
            }
        });
    }

    /**
     * Shows the network-error toast and reverses the pending state set by the negative click: it
     * re-enables the positive button, restores the negative label and stops the spinner.
     */
    public static void handleNetworkError(TextView positive,
                                          final TextView negative,
                                          ReviewPopupWindowModel modelData, ImageView process) {
        DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
        positive.setClickable(true);
        setTextOrHide(negative, modelData.getSecondButtonText());
        CircleProgressController.stop(process);
    }

    public static void bindCloseClick(View view, PopupWindow popupWindow) {
        ImageView close = view.findViewById(Res.id("thee_ope_impl_evaluation_iv_close"));
        // Dismissing does not change the child views' visibility, so the state can still be read
        // afterwards. If the download container is visible, the click is reported as the H5
        // download page; otherwise the completed container decides; with neither visible, it falls
        // back to the evaluation page.
        close.setOnClickListener(v -> {
            popupWindow.dismiss();
            View h5 = view.findViewById(Res.id("thee_ope_impl_h5_download_container"));
            View h5Successful = view.findViewById(Res.id("thee_ope_impl_h5_download_completed_container"));
            int h5Visibility = h5.getVisibility();
            int h5SuccessfulVisibility = h5Successful.getVisibility();
            String from = h5Visibility == View.VISIBLE ?
                    DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download")) :
                    (h5SuccessfulVisibility == View.VISIBLE ?
                            DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download_completed")) :
                            DLLRes.getString(Res.string("thee_ope_impl_event_exposure_evaluation")));

            ImplEventReport.reportFloatingLayerClick(from, DLLRes.getString(Res.string("thee_ope_impl_event_close")), null, null);
        });
    }
}
