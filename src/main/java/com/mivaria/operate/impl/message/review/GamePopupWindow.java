/*
 * Shows a game detail popup over the game activity that starts downloading the game's APK at once,
 * shows progress in a status text, installs it when done and reports exposure and click events.
 * showGameDetail builds the view, then bindCloseButton and bindDownloadAction attach listeners.
 * The current string in the status text acts as shared state: the download callbacks and the
 * resume callback write it, and the status and close click handlers read it to choose what to do.
 * A one-element DownloadStayDialog array is passed between these methods so the download-finished
 * handler can dismiss whichever stay dialog is open. The static installReceiver and a lifecycle
 * callback are registered when the popup opens and removed in its dismiss listener.
 */
package com.mivaria.operate.impl.message.review;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class GamePopupWindow extends BasePopupWindow
{
    // region for Install Receiver.
    public static InstallReceiver installReceiver;
    // endregion

    public GamePopupWindow()
    {
    }

    /**
     * Sends a floating-layer click report, not an exposure report, under the game-exposure event
     * name. The given event becomes the click label, the data string is formatted from the game id
     * and name, and the flag is true when this game's APK download is complete.
     */
    public static void reportGameExposure(String event, GamesPopupWindowModel.GameInfo gameInfo)
    {
        String exposureEvent = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game"));
        String data = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
        boolean isInstalled = DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId()));
        ImplEventReport.reportFloatingLayerClick(exposureEvent, event, isInstalled, data);
    }

    /**
     * Delegates entirely to reportGameExposure, so clicks and exposures produce the same click
     * report.
     */
    public static void reportGameClick(String event, GamesPopupWindowModel.GameInfo gameInfo)
    {
        reportGameExposure(event, gameInfo);
    }

    /**
     * Reports the popup's exposure first, then inflates and shows the detail view, binds the close
     * and status actions, and starts the download. The dialogs holder is a one-element array so
     * the anonymous listeners created below can replace and read the current stay dialog after
     * this method returns.
     */
    public static void showGameDetail(final GamesPopupWindowModel.GameInfo gameInfo)
    {
        final UrlProjection projection = WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId());

        String exposureEvent = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game"));
        String data = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
        ImplEventReport.reportFloatingLayerExposure(exposureEvent, DownloadHandler.isDownloadComplete(projection), data);

        // holder for the stay dialog that is currently shown.
        final DownloadStayDialog[] dialogs = {null};

        final Activity activity = DLLImplApk.singleton().getProvider().gameActivity();

        // initialized views.
        View detailView = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_native_download_detail_layout"));
        // The returned PopupWindow is what the close handlers dismiss and what receives the
        // dismiss listener at the end of this method.
        PopupWindow popupWindow = BasePopupWindow.showPopup(detailView);

        final ImageView pcb = detailView.findViewById(Res.id("thee_ope_impl_download_detail_iv_pcb"));
        // The circular indicator stays visible until the first progress or finish callback stops
        // and hides it.
        CircleProgressController.apply(pcb, Color.WHITE, 1);

        final NetworkImageView niv = detailView.findViewById(Res.id("thee_ope_impl_download_detail_niv"));
        final String currentPop = gameInfo.getLogo();
        // Loads the game logo with a referer header, uses an error drawable for failures and a
        // default drawable while loading, and rounds the result through the transformer below.
        NetworkImageLoader.newInstance(3)
                .url(currentPop)
                .extraHeaders("referer", "https://portal.example")
                .errorImageResId(Res.drawable("thee_ope_review_image_error_bg"))
                .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_non_default"))
                .transformer(originDrawable -> {
                    // Wraps the loaded bitmap in a rounded drawable with a 16dp corner radius.
                    // Anti-aliasing and dithering smooth the curved edges.
                    Bitmap originBitmap = originDrawable.getBitmap();
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(DLLRes.resource(), originBitmap);
                    drawable.setCornerRadius(DLLRes.dip2px(16.0F));
                    drawable.setAntiAlias(true);
                    drawable.setDither(true);
                    return drawable;
                })
                .into(niv);

        final TextView status = detailView.findViewById(Res.id("thee_ope_impl_download_detail_tv_status"));
        // The close handler reads the status text at click time, not at bind time, so it sees
        // whatever state the download has moved the text to.
        bindCloseButton(detailView, status, dialogs, popupWindow, projection, gameInfo);

        final TextView name = detailView.findViewById(Res.id("thee_ope_impl_download_detail_tv_name"));
        final TextView label = detailView.findViewById(Res.id("thee_ope_impl_download_detail_tv_label"));
        setTextOrHide(name, gameInfo.getName());
        setTextOrHide(label, gameInfo.getDesc());

        // Starts the download as soon as the popup is built, so the status text soon switches from
        // its layout text to a progress label.
        bindDownloadAction(status, pcb, projection, dialogs, gameInfo);

        // register lifecycle listener.
        final ActivityLifecycle activityLifecycle = new ActivityLifecycle()
        {
            @Override
            public void onActivityResumed(Activity activity)
            {
                // Checked first, so when route apps exist the status always shows the "complete"
                // label. The status click handler maps that label to opening the game detail
                // instead of downloading.
                if (DownloadHandler.hasRouteApps())
                {
                    // update text.
                    setTextOrHide(status, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_complete")));
                    return;
                }

                // Otherwise the label depends only on the download state. A progress label left
                // from before the pause is replaced by the plain download label when the download
                // is not complete, and a later click on that label restarts the download.
                if (DownloadHandler.isDownloadComplete(projection))
                {
                    setTextOrHide(status, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")));
                } else if (!DownloadHandler.isDownloadComplete(projection))
                {
                    setTextOrHide(status, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download")));
                }
            }
        };
        // Registered on the application, so it runs when any activity resumes, not only the game
        // activity. The dismiss listener removes it.
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);

        // Only registers when no receiver exists. Because the field is static, a popup opened
        // while an earlier receiver is still registered keeps that receiver, built with the
        // earlier game's id and name.
        if (installReceiver == null)
        {
            // Package-added broadcasts carry a package: data URI. The filter needs the "package"
            // scheme to match them, because a filter with no data schemes only matches intents
            // that have no data.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            // The receiver is created and stored in the static field inside the log call, before
            // it is registered on the next line.
            AlLog.v("[INSTALL] register install receiver, %s", (installReceiver = new InstallReceiver(true, gameInfo.getId(), gameInfo.getName())).getClass());
            ReceiverCompat.registerReceiver(installReceiver, filter);
        }

        // When the PopupWindow dismiss unregister Receivers
        popupWindow.setOnDismissListener(() -> {
            // Removes both registrations made in showGameDetail. Clearing the field lets the next
            // popup register a fresh receiver for its own game.
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
            if (installReceiver != null)
            {
                AlLog.v("[INSTALL] unregister install receiver, %s", installReceiver.getClass());
                activity.getApplication().unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        });
    }

    /**
     * Builds a single progress listener and uses it for both the first download and any retries
     * started from the status text.
     */
    public static void bindDownloadAction(final TextView status, final ImageView pcb, final UrlProjection projection, final DownloadStayDialog[] dialogs, final GamesPopupWindowModel.GameInfo gameInfo)
    {
        final AbsDownloadProgress progress = new AbsDownloadProgress()
        {
            @Override
            public void onProgressChanged(int progress, String downloadStatus, boolean completed)
            {
                // update download status.
                setTextOrHide(status, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_progress")) + " " + (completed ? 100 : progress) + "%");
                // The spinner is only a placeholder until real progress numbers arrive, so it is
                // stopped and hidden on each update.
                CircleProgressController.stop(pcb);
                pcb.setVisibility(View.GONE);
            }

            @Override
            public void onFinished(AlResult<Void> result)
            {
                super.onFinished(result);

                // the apk has been downloaded.
                if (DownloadHandler.isDownloadComplete(projection))
                {
                    setTextOrHide(status, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")));
                    CircleProgressController.stop(pcb);
                    pcb.setVisibility(View.GONE);
                    // show download finished tip.
                    DLLToast.show(Res.string("thee_ope_impl_vending_app_download_detail_complete_toast"));
                    // start install immediately.
                    DownloadHandler.installApk(projection);

                    AbsDialog dialog = dialogs[0];
                    if (dialog != null) dialog.dismiss();

                    // report the finished download.
                    ImplEventReport.reportDownloadSuccess(true, gameInfo.getId(), gameInfo.getName());
                } else
                {
                    // Failure path: with no network the status shows the network-error retry
                    // label, otherwise the download-error retry label. The status click handler
                    // treats both labels as triggers for a retry.
                    setTextOrHide(status, DLLRes.getString(Device.noAvailableNetwork() ? Res.string("thee_ope_impl_net_work_error_retry") : Res.string("thee_ope_impl_download_error_retry")));
                    CircleProgressController.stop(pcb);
                    pcb.setVisibility(View.GONE);
                    // With a network available the toast shows the result's own message; without
                    // one it shows a fixed I/O error string.
                    if (!Device.noAvailableNetwork())
                    {
                        DLLToast.show(result.message());
                    } else
                    {
                        DLLToast.show(Res.string("thee_ope_impl_download_error_io"));
                    }
                }
            }
        };
        // start downloading right away and handle clicks on the status text.
        DownloadHandler.startDownload(projection, progress);
        // When the APK is complete, a click installs it. Otherwise the exact status text chooses
        // the action: either retry label or the plain download label restarts the download, and
        // the "complete" label opens the game detail. Any other text, such as a progress label,
        // does nothing. Each action reports the click with the status text as its label.
        status.setOnClickListener(new OnPreventMultipleClickListener()
        {
            @Override
            public void OnPreventMultipleClick(View v)
            {
                if (DownloadHandler.isDownloadComplete(projection))
                {
                    // The click is reported after the install call, so its label is whatever the
                    // status text shows at that moment.
                    DownloadHandler.installApk(projection);
                    reportGameClick(status.getText().toString(), gameInfo);
                } else
                {
                    if (status.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_download_error_retry")))
                            || status.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_net_work_error_retry")))
                            || status.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download"))))
                    {
                        DownloadHandler.startDownload(projection, progress);
                        reportGameClick(status.getText().toString(), gameInfo);
                    } else if (status.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_complete"))))
                    {
                        ImplVendingAppAction vendingAppAction = new ImplVendingAppAction();
                        vendingAppAction.openGameDetail(gameInfo.getId(), gameInfo.getName());
                        reportGameClick(status.getText().toString(), gameInfo);
                    }
                }
            }
        });
    }

    /**
     * Every close click is reported first. A status starting with the progress label opens the
     * download-stay dialog, and a status equal to the install label opens the install-stay dialog.
     * Any other status cancels the download and closes the popup with no dialog.
     */
    public static void bindCloseButton(View detailView, final TextView status, final DownloadStayDialog[] dialogs, final PopupWindow popupWindow, final UrlProjection projection, final GamesPopupWindowModel.GameInfo gameInfo)
    {
        // Close button on click listener.
        detailView.findViewById(Res.id("thee_ope_impl_download_detail_iv_close"))
                .setOnClickListener(new OnPreventMultipleClickListener()
                {
                    @Override
                    public void OnPreventMultipleClick(View v)
                    {
                        String exposureEvent = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game"));
                        String data = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
                        boolean isInstalled = DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId()));
                        ImplEventReport.reportFloatingLayerClick(exposureEvent, DLLRes.getString(Res.string("thee_ope_impl_event_close")), isInstalled, data);

                        if (status.getText().toString().startsWith(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_progress"))))
                        {
                            showDownloadStay(dialogs, gameInfo, projection, popupWindow);
                        } else if (status.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install"))))
                        {
                            showInstallStay(dialogs, gameInfo, projection, popupWindow);
                        } else
                        {
                            DownloadHandler.cancelDownload();
                            popupWindow.dismiss();
                        }
                    }
                });
    }

    /**
     * Thin wrapper with no logic of its own.
     */
    public static void showDownloadStay(final DownloadStayDialog[] dialogs, final GamesPopupWindowModel.GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow)
    {
        showDownloadStayDialog(dialogs, gameInfo, projection, popupWindow);
    }

    /**
     * Thin wrapper with no logic of its own.
     */
    public static void showInstallStay(final DownloadStayDialog[] dialogs, final GamesPopupWindowModel.GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow)
    {
        showInstallStayDialog(dialogs, gameInfo, projection, popupWindow);
    }

    /**
     * Reports the dialog's exposure, then stores the new dialog in dialogs[0] so a finishing
     * download can dismiss it. It keeps the layout's default texts. The positive button only
     * closes the dialog so the download continues; the negative button cancels the download and
     * closes both the popup and the dialog.
     */
    public static void showDownloadStayDialog(final DownloadStayDialog[] dialogs, final GamesPopupWindowModel.GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow)
    {
        final String eventName = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_download_stay"));
        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
        ImplEventReport.reportFloatingLayerExposure(eventName, DownloadHandler.isDownloadComplete(projection), id);
        dialogs[0] = new DownloadStayDialog()
        {
            @Override
            public void initViews()
            {
                super.initViews();
                final TextView positive = findViewById(Res.id("thee_ope_impl_vending_download_stay_positive"));
                final TextView negative = findViewById(Res.id("thee_ope_impl_vending_download_stay_negative"));

                positive.setOnClickListener(new OnPreventMultipleClickListener()
                {
                    @Override
                    public void OnPreventMultipleClick(View v)
                    {
                        // The dialog is dismissed before the report, and the report uses the
                        // button's text as its click label.
                        dialogs[0].dismiss();
                        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
                        ImplEventReport.reportFloatingLayerClick(eventName, positive.getText().toString(), DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId())), id);
                    }
                });

                negative.setOnClickListener(new OnPreventMultipleClickListener()
                {
                    @Override
                    public void OnPreventMultipleClick(View v)
                    {
                        // Dismissing the popup here also runs its dismiss listener, which removes
                        // the lifecycle callback and the install receiver.
                        DownloadHandler.cancelDownload();
                        popupWindow.dismiss();
                        dialogs[0].dismiss();
                        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
                        ImplEventReport.reportFloatingLayerClick(eventName, negative.getText().toString(), DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId())), id);
                    }
                });
            }
        };
        dialogs[0].show();
    }

    /**
     * Same structure as showDownloadStayDialog, but it reports under the install-stay event and
     * replaces the title, content and button texts with install wording. Here the positive button
     * installs the APK.
     */
    public static void showInstallStayDialog(final DownloadStayDialog[] dialogs, final GamesPopupWindowModel.GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow)
    {
        final String eventName = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_install_stay"));
        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
        ImplEventReport.reportFloatingLayerExposure(eventName, DownloadHandler.isDownloadComplete(projection), id);


        dialogs[0] = new DownloadStayDialog()
        {
            @Override
            public void initViews()
            {
                super.initViews();

                final TextView title = findViewById(Res.id("thee_ope_impl_vending_download_stay_title"));
                final TextView content = findViewById(Res.id("thee_ope_impl_vending_download_stay_content"));
                final TextView positive = findViewById(Res.id("thee_ope_impl_vending_download_stay_positive"));
                final TextView negative = findViewById(Res.id("thee_ope_impl_vending_download_stay_negative"));

                title.setText(Res.string("thee_ope_impl_vending_app_install_stay_title"));
                content.setText(Res.string("thee_ope_impl_vending_app_install_stay_content"));
                positive.setText(Res.string("thee_ope_impl_vending_app_install_stay_positive_text"));
                negative.setText(Res.string("thee_ope_impl_vending_app_install_stay_negative_text"));


                positive.setOnClickListener(new OnPreventMultipleClickListener()
                {
                    @Override
                    public void OnPreventMultipleClick(View v)
                    {
                        // Installs before closing the dialog. The report that follows re-checks
                        // the download state through a newly built projection for the same game.
                        DownloadHandler.installApk(projection);
                        dialogs[0].dismiss();
                        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
                        ImplEventReport.reportFloatingLayerClick(eventName, positive.getText().toString(), DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId())), id);
                    }
                });

                negative.setOnClickListener(new OnPreventMultipleClickListener()
                {
                    @Override
                    public void OnPreventMultipleClick(View v)
                    {
                        // Same teardown as the download-stay negative button: cancel the download,
                        // close the popup, then close the dialog.
                        DownloadHandler.cancelDownload();
                        popupWindow.dismiss();
                        dialogs[0].dismiss();
                        String id = DLLRes.getString(Res.string("thee_ope_impl_item_id_format_string"), gameInfo.getId(), gameInfo.getName());
                        ImplEventReport.reportFloatingLayerClick(eventName, negative.getText().toString(), DownloadHandler.isDownloadComplete(WebkitDownloader.getProjection(gameInfo.getHideSpedApk(), gameInfo.getId())), id);
                    }
                });
            }
        };
        dialogs[0].show();
    }

}
