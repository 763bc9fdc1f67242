/*
 * Drives the anti-addiction UI. It starts the login heartbeat and the foreground timer, shows the
 * dialogs, bubbles, warning and error popups the model asks for, and maps button action strings to
 * logout, switching accounts, going back, quitting the game or another heartbeat. The model and
 * the foreground task both hold this presenter and call back into it. The model's dialog-shown
 * flag, read through isLogin(), is shared by all three: showing dialogs sets it, closing paths
 * clear it, and the timer does not count while it is set. Follow-up popups are found by key in the
 * others map passed along with each dialog.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.ButtonEntity;
import com.mivaria.operate.anti.entity.ButtonsEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.anti.entity.SyncEntity;
import com.mivaria.operate.anti.view.AgaDialog;
import com.mivaria.operate.anti.view.AuthDialog;
import com.mivaria.operate.anti.view.Bubble;
import com.mivaria.operate.anti.view.LoadingDialog;
import com.mivaria.operate.anti.view.ManualCheckDialog;
import com.mivaria.operate.anti.view.ResultErrorDialog;
import com.mivaria.operate.anti.view.SupplementaryDialog;
import com.mivaria.operate.anti.view.SyncDialog;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.Map;

public class AntiPresenter implements AntiView {
    public Dialog dialog;                  //防沉迷弹窗
    public Dialog loadingDialog;           //加载弹窗
    public Dialog progressDialog;          //提交进度弹窗
    public ResultErrorDialog errorDialog;  //后台错误弹窗
    public BannerNotification bannerNotification;      //气泡
    public ActivityLifecycle lifecycle;                //生命周期监听
    public AntiForegroundTask foregroundTask = new AntiForegroundTask(this);
    public AntiModel model = new AntiModel(this);

    /**
     * Loads the adult status first, then sends the login heartbeat and restarts the timer; the
     * lifecycle hook is registered only once per presenter.
     */
    public void start4(AlListener<AntiEntity> listener) {
        AlLog.d("login anti start");
        AdultStatusProvider.load(result -> {
            model.start(listener);
            // dismissAll only stops the timer; startIntervalCheck then starts a new one with
            // elapsed at 0.
            dismissAll();
            startIntervalCheck();
        });

        if (lifecycle == null) {
            // Each lifecycle callback sends a heartbeat and, unless it failed, sets the
            // dialog-shown flag from the result, so a result that did not pass keeps the timer
            // paused.
            lifecycle = new ActivityLifecycleHandle().register(this, rs -> reHeartbeat(outcome -> {
                if (!AgaStatus.isError(outcome)) {
                    model.setDialogShown(!AgaStatus.isPassed(outcome));
                }
            }));
        }
    }

    public void destroy() {
        AlLog.d("anti destroy");
        dismissAll();
        // Stops the timer and closes dialogs and the bubble; the model's token and the lifecycle
        // registration are not touched here.
        clearDialogs();
    }

    //登出时停止防沉迷
    public void offline() {
        destroy();
    }

    //退出游戏时停止计时
    public void onQuitClicked() {
        dismissAll();
    }

    public int getActionType() {
        return model.getActionType();
    }

    //开始运行前台防沉迷任务
    public final void startIntervalCheck() {
        AlLog.d("interval anti start");
        // Each cycle boundary from the foreground task becomes a periodic heartbeat carrying the
        // total elapsed time.
        foregroundTask.start(new AlListener<Long>() {
            @Override
            public void onFinished(AlResult<Long> result) {
                model.heartbeat(result.data());
            }
        });
    }

    @Override
    public void clearDialogs() {
        dismissLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (bannerNotification != null) {
            bannerNotification.hide();
        }
        // Also drops the held-back bubble and clears the dialog-shown flag, so the timer can count
        // again.
        model.clearBubble();
        model.setDialogShown(false);
    }

    public boolean isLogin() {
        // The foreground task reads this to decide whether to count a tick.
        return model.getDialogShown();
    }

    public int getRiskLevel() {
        return model.getRiskLevel();
    }

    public void dismissAll() {
        AlLog.d("interval anti destroy");
        // Only the foreground timer stops; open dialogs stay, and clearDialogs closes them.
        foregroundTask.stop();
    }


    public final void reHeartbeat(AlListener<AntiEntity> listener) {
        AlLog.d("anti reHeartbeat");
        model.reHeartbeat(listener);
    }

    @Override
    public void showErrorDialog(long duration) {
        Retry.resetChecking();
        ConfigModel.Health health = OperateProvider.getInstance().getConfigModel().health;
        ButtonsEntity entity = new ButtonsEntity();
        // Button labels and actions come from the health config, and both buttons go through
        // handleRetryButton.
        entity.parse(health.buttons);

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                .negativeButton(entity.getNegativeText(), (d, w) -> handleRetryButton(d, entity.getNegativeButton().getAction(), duration))
                .positiveButton(entity.getPositiveText(), (d, w) -> handleRetryButton(d, entity.getPositiveButton().getAction(), duration));

        // Only one error dialog is kept; an older one is closed before it is replaced.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = new ResultErrorDialog(OperateProvider.getInstance().getActivity(), builder, health.content);
        errorDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    @Override
    public void showWarning() {
        // The only button quits the game; this dialog is not stored, so clearDialogs does not
        // close it.
        new ConfirmDialog(OperateProvider.getInstance().getActivity(), new AbsDialog.Builder()
                .title(Res.string("thee_ope_warning"))
                .positiveButton(Res.string("thee_ope_quit_game"),
                        (dialog, which) -> ApiMain.quitGame(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_anti"), Res.string("thee_ope_cloud_quick_from_anti_error_params"), Res.string("thee_ope_cloud_quick_prompt_anti")))
                , Res.string("thee_ope_anti_params_error")).show();
    }

    @Override
    public void showAgaDialog(AgaDialogEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        // Replaces the dialog field, so later dismissals through the field reach only the newest
        // dialog.
        dialog = new AgaDialog(activity, entity, v -> openLink(activity, entity.getLink()),
                (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getNegativeButton(), others),
                (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getPositiveButton(), others),
                result -> reHeartbeat(outcome -> {
                    if (AgaStatus.isError(outcome)) {
                        ActivityExt.toast(outcome.message());
                        return;
                    }
                    result.data().dismiss();
                    if (AgaStatus.isPassed(outcome) && !AgaStatus.isRestricted(outcome)) {
                        ApiAccount.cancelLogin();
                        model.setDialogShown(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }));
        dialog.show();
    }

    public final void switchDialog(Dialog dialog, Dialog last) {
        // Back navigation closes the current dialog and reopens the previous one; it does nothing
        // unless both exist.
        if (dialog == null || last == null) {
            return;
        }

        dialog.dismiss();
        last.show();
    }


    @Override
    public void showAuthDialog(Dialog last, AuthDialogEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        // Cancel and confirm act on the dialog field, submit acts on the dialog carried in its
        // result, and last is passed on so pop_back can return to it.
        dialog = new AuthDialog(activity, entity,
                result -> reHeartbeat(outcome -> {
                    if (AgaStatus.isError(outcome)) {
                        ActivityExt.toast(outcome.message());
                        return;
                    }
                    result.data().dismiss();
                    if (AgaStatus.isPassed(outcome) && !AgaStatus.isRestricted(outcome)) {
                        ApiAccount.cancelLogin();
                        model.setDialogShown(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }),
                v -> handleButton(activity, dialog, last, entity.getCancelButton(), others),
                v -> handleButton(activity, dialog, last, entity.getConfirmButton(), others),
                result -> handleButton(activity, result.data(), last, entity.getSubmitButton(), others));
        dialog.show();
    }

    @Override
    public void showManualCheck(ManualCheckEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        // Manual check and sync dialogs get no previous dialog, so pop_back from them does
        // nothing.
        dialog = new ManualCheckDialog(activity, entity,
                v -> handleButton(activity, dialog, null, entity.getCancelButton(), others),
                v -> handleButton(activity, dialog, null, entity.getConfirmButton(), others));
        dialog.show();
    }

    @Override
    public void showSync(SyncEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        dialog = new SyncDialog(activity, entity,
                result -> reHeartbeat(outcome -> {
                    if (AgaStatus.isError(outcome)) {
                        ActivityExt.toast(outcome.message());
                        return;
                    }
                    result.data().dismiss();
                    if (AgaStatus.isPassed(outcome) && !AgaStatus.isRestricted(outcome)) {
                        ApiAccount.cancelLogin();
                        model.setDialogShown(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }),
                result -> handleButton(activity, dialog, null, entity.getCancelButton(), others),
                result -> handleButton(activity, result.data(), null, entity.getSubmitButton(), others));
        dialog.show();
    }

    @Override
    public void showLoading(LoadingEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        // Kept apart from the dialog field; its callback closes it and opens the popup named by
        // nextPopupKey, if others holds that key.
        loadingDialog = new LoadingDialog(activity, entity, result -> {
            dismissLoadingDialog();
            showPendingEntity(null, others, entity.getNextPopupKey());
        });
    }

    @Override
    public void showBubble(BubbleEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        LinkEntity link = entity.getLink();
        String text;
        // With both a link URL and a link text, the URL is appended as a customonclick: anchor;
        // otherwise only the content is used.
        if (AlText.nonEmpty(link.getUrl(), link.getText())) {
            text = entity.getContent() + "  " + "<a href='customonclick:" + link.getUrl() + "' style='color:#ffa92d'>" + link.getText() + "</a>";
        } else {
            text = entity.getContent();
        }

        // The shown text is stored as the provider's session id, so the same bubble text is not
        // shown twice in a row; a new text closes the old banner first.
        if (!text.equals(OperateProvider.getInstance().getSessionId())) {
            if (bannerNotification != null) {
                bannerNotification.close();
            }
            bannerNotification = Bubble.show(activity, entity, view -> {
            });
            OperateProvider.getInstance().setSessionId(text);
            ButtonEntity button = entity.getButton();
            // A button is added only when it has an action; tapping it runs that action with no
            // dialogs and closes the banner.
            if (!TextUtils.isEmpty(button.getAction())) {
                bannerNotification.setButton(Html.fromHtml(button.getText()), v -> {
                    handleButton(activity, null, null, button, others);
                    bannerNotification.close();
                });
            }
        }
    }

    @Override
    public void showSupplementary(Dialog last, SupplementaryDialogEntity entity, Map<String, Object> others) {
        Activity activity = OperateProvider.getInstance().getActivity();
        // Not stored in the dialog field; its buttons get it as the current dialog and last as the
        // previous one.
        new SupplementaryDialog(activity, entity,
                new AbsDialog.Builder().layout(Res.layout("thee_ope_anti_aga_guest_dialog"))
                        .width(Res.dimen("thee_dialog_width_medium"))
                        .negativeButton(entity.getNegativeText(),
                                (dialog, which) -> handleButton(activity, (SupplementaryDialog) dialog, last, entity.getNegativeButton(), others))
                        .positiveButton(entity.getPositiveText(),
                                (dialog, which) -> handleButton(activity, (SupplementaryDialog) dialog, last, entity.getPositiveButton(), others)))
                .show();
    }

    @Override
    public void resume(Map<String, Object> others) {
        // Runs when a popup is left through exit_popup: it clears the flag so timing resumes and
        // shows any bubble held back during login.
        model.setDialogShown(false);
        BubbleEntity bubbleEntity = model.getBubble();
        if (bubbleEntity != null) {
            showBubble(bubbleEntity, others);
        }
        model.clearBubble();
    }

    public final synchronized void handleButton(Activity activity, Dialog dialog, Dialog last, ButtonEntity entity, Map<String, Object> others) {
        // Calls are serialized on the presenter; an action not listed does nothing.
        switch (entity.getAction()) {
            case "exit_game":
                ApiAccount.logout();
                break;
            case "switch_account":
                // In the login flow it closes login dialogs, stops the timer and reopens the login
                // page; outside it, switching is a plain logout.
                if (model.getLogin()) {
                    BaseLoginDialog.sendCloseBroadcast(activity);
                    dismissAll();
                    Login.getInstance().showLoginPage(activity);
                    dismissDialogs(dialog, last);
                    break;
                }
                ApiAccount.logout();
                break;
            case "pop_back":
                switchDialog(dialog, last);
                break;
            case "exit_popup":
                // The progress dialog is created once and reused.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
                }
                progressDialog.show();
                // On error the popups stay and a toast appears. Otherwise the held-back bubble is
                // shown, the popups close, and a pass cancels login.
                reHeartbeat(result -> {
                    progressDialog.dismiss();
                    if (AgaStatus.isError(result)) {
                        ActivityExt.toast(result.message());
                        return;
                    }
                    resume(others);
                    dismissDialogs(dialog, last);
                    if (AgaStatus.isPassed(result)) {
                        ApiAccount.cancelLogin();
                    }
                });
                break;
            case "kill_process":
                dismissAll();
                ApiMain.quitGame(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_anti"), Res.string("thee_ope_cloud_quick_from_anti_aga"), Res.string("thee_ope_cloud_quick_prompt_anti"));
                break;
            case "new_popups":
                // The next popup opens first, then the dialogs passed in are dismissed, while the
                // dialog field already points to the new popup.
                showPendingEntity(dialog, others, entity.getPopupKey());
                dismissDialogs(dialog, last);
                break;
        }
    }

    public final void dismissDialogs(Dialog dialog, Dialog last) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (last != null) {
            last.dismiss();
        }
        // Clearing the flag lets the foreground task count again.
        model.setDialogShown(false);
    }

    public final void handleRetryButton(DialogInterface dialog, String type, long duration) {
        // retry sends a new heartbeat through the model, which closes the dialog only after a
        // handled result; exit_popup just closes it.
        switch (type) {
            case "retry":
                model.retry(dialog, duration);
                break;
            case "kill_process":
                dismissAll();
                ApiMain.quitGame(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_cloud_quick_trace_anti"), Res.string("thee_ope_cloud_quick_from_anti_retry"), Res.string("thee_ope_cloud_quick_prompt_anti"));
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
        }
    }

    public final void showPendingEntity(Dialog last, Map<String, Object> entities, String key) {
        // A missing map or key does nothing. Dialog types set the dialog-shown flag before
        // showing; a bubble does not, and types not listed are ignored. Only auth and
        // supplementary dialogs get last for back navigation.
        if (entities == null || !entities.containsKey(key)) {
            return;
        }

        Object entity = entities.get(key);
        if (entity instanceof AuthDialogEntity) {
            model.setDialogShown(true);
            showAuthDialog(last, (AuthDialogEntity) entity, entities);
            return;
        }
        if (entity instanceof BubbleEntity) {
            showBubble((BubbleEntity) entity, entities);
            return;
        }
        if (entity instanceof SupplementaryDialogEntity) {
            model.setDialogShown(true);
            showSupplementary(last, (SupplementaryDialogEntity) entity, entities);
            return;
        }
        if (entity instanceof AgaDialogEntity) {
            model.setDialogShown(true);
            showAgaDialog((AgaDialogEntity) entity, entities);
            return;
        }
        if (entity instanceof ManualCheckEntity) {
            model.setDialogShown(true);
            showManualCheck((ManualCheckEntity) entity, entities);
            return;
        }
        if (entity instanceof SyncEntity) {
            model.setDialogShown(true);
            showSync((SyncEntity) entity, entities);
        }
    }

    public final void openLink(Activity activity, LinkEntity entity) {
        // Opens the post in an external app when that app supports the route action and the link
        // has a post id. Otherwise it shows the link URL in a full-screen HTML page, or a toast if
        // there is no URL.
        boolean isInstalled = AlChecker.isActionSupported("com.ssbq.vending.action.ROUTE", "com.ssbq.vending");
        if (isInstalled && entity.getPostId() > 0) {
            EventId.EventAttribute.vendingFrom = Res.getString(Res.string("thee_ope_vending_app_from_main_anti"));
            new VendingAppAction().setExternalTraceRes(Res.string("thee_ope_vending_app_from_main_anti")).setPostDetailIntent(entity.getPostId()).startOrDownload(activity);
            return;
        }
        if (TextUtils.isEmpty(entity.getUrl())) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
            return;
        }
        HtmlFragment.Creator()
                .clazz(HtmlFullScreenFragment.class)
                .url(entity.getUrl())
                .navigation(1)
                .start(activity, OperateActivity.class);
    }

    public void setCheckCycle(int interval) {
        // The foreground task reads cycle on every tick, so the new value applies from the next
        // tick without a restart.
        foregroundTask.setCycle(interval);
    }
}
