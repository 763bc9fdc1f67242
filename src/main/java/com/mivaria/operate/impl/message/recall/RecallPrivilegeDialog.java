/*
 * Floating privilege panel anchored top-left, driven by a RecallDataModel. It shows the recharge
 * offer, the rebate and a countdown either in days or as HH:MM:SS. initViews binds the texts and
 * caches the countdown views, wires the click-through, starts the 5-second close timer, swaps the
 * title background for type 2, reports the exposure and sizes the window. showWithDelay must set
 * offsetSeconds before show, so each countdown refresh also subtracts the time the message waited
 * in the queue.
 */
package com.mivaria.operate.impl.message.recall;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

import java.util.concurrent.TimeUnit;

class RecallPrivilegeDialog extends AbsDialog {
    /**
     * 86400 seconds, used to decide between the day display and the clock display.
     */
    public static final long DAY_SECONDS = 24 * 60 * 60L;

    public ImplTimeMachine timeMachine;
    public TextView hourView;
    public TextView colonOneView;
    public TextView minuteView;
    public TextView colonTwoView;
    public TextView secondView;

    /**
     * offsetSeconds is the number of whole seconds the owning message waited before being shown,
     * and is set by showWithDelay.
     */
    public long offsetSeconds;
    public final RecallDataModel model;

    public RecallPrivilegeDialog(Activity activity, RecallDataModel model) {
        super(activity, new Builder().layout(Res.layout("thee_ope_recall_floater_dialog_privilege")));
        // The activity passed in is also recorded as the dialog's owner activity.
        setOwnerActivity(activity);
        this.model = model;
    }

    @Override
    public void initViews() {
        setViewText(Res.id("thee_ope_recall_tv_recharge_tip_money"), model.nextRechargeMoney);
        // The rebate string goes onto the left button's text view.
        setViewText(Res.id("thee_ope_recall_tv_left_btn"), model.rebate);
        hourView = findViewById(Res.id("thee_ope_recall_tv_hour"));
        minuteView = findViewById(Res.id("thee_ope_recall_tv_minute"));
        secondView = findViewById(Res.id("thee_ope_recall_tv_second"));
        colonOneView = findViewById(Res.id("thee_ope_recall_tv_colon_one"));
        colonTwoView = findViewById(Res.id("thee_ope_recall_tv_colon_two"));

        // The click records the privilege referrer, starts the limited-time privilege vending
        // path, reports "floating_layer_click" and closes.
        findViewById(Res.id("thee_ope_recall_privilege")).setOnClickListener(v -> {
            Tracker.opt("install_app_success").put("referrer", DLLRes.getString(Res.string("thee_ope_recall_report_privilege_download")));
            Tracker.opt("download_app_popup_click").put("referrer", DLLRes.getString(Res.string("thee_ope_recall_report_privilege_download")));
            ImplEventId.EventAttribute.referrer = DLLRes.getString(Res.string("thee_ope_recall_report_privilege_download"));
            new ImplVendingAppAction().setPathByRes(Res.string("thee_ope_impl_vending_app_limited_time_privilege"))
                    .setHomeIntent().start(DLLImplApk.singleton().getProvider().gameActivity(), true);
            ImplEventReport.reportRecallFloater(model.type, model.notGetNum, DLLRes.getString(Res.string("thee_ope_recall_floater_look_rebate")), "floating_layer_click", false);
            dismiss();
        });

        //初始化定时器
        startCloseTimer();

        // Activity type 2 gets the limited-time title background; all other types keep the
        // layout's default.
        if (this.model.type == 2) {
            ((ImageView) findViewById(Res.id("thee_ope_recall_floater_iv_title_back"))).setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_recall_limited_time_back")));
        }

        ImplEventReport.reportRecallFloater(model.type, model.notGetNum, "", "floating_layer_exposure", false);
        // The window is sized only here, because onWindowFocusChanged below does not apply it
        // again.
        setupWindow();
    }

    private void startCloseTimer() {
        timeMachine = new ImplTimeMachine(1L);
        timeMachine.addTimeObserver(new TimeCountdownObserver());
        timeMachine.start();
        ProgressBar progressBar = findViewById(Res.id("thee_ope_recall_progress_bar_close"));
        ValueAnimator closeTimer = ValueAnimator.ofInt(0, 100).setDuration(5000L);
        // A linear interpolator makes the close bar fill at an even rate over the 5 seconds
        // instead of the animator's default easing.
        closeTimer.setInterpolator(new LinearInterpolator());
        closeTimer.addUpdateListener(valueAnimator -> {
            int i = (int) valueAnimator.getAnimatedValue();
            progressBar.setProgress(i);
            if (i == 100) {
                progressBar.setProgress(0);
            }
        });
        closeTimer.start();
        // This dismiss fires 5000 ms after posting, which also triggers RecallMessage's finish
        // through the dismiss listener.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 5000L);
        progressBar.setOnClickListener(v -> {
            dismiss();
            ImplEventReport.reportRecallFloater(model.type, model.notGetNum, DLLRes.getString(Res.string("thee_ope_event_str_close")), "floating_layer_click", false);
        });
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setBackgroundDrawable(new ColorDrawable());
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            layoutParams.dimAmount = 0f;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // The panel sits 150dp from the top in portrait and 40dp in landscape. It is 240dp
            // wide when compatNotch is true and 200dp otherwise, and always 199dp tall.
            layoutParams.y = DLLRes.dip2px(DLLImplApk.singleton().getProvider().isPortrait() ? 150.0F : 40.0F);
            layoutParams.width = DLLRes.dip2px(DLLImplApk.singleton().getProvider().compatNotch() ? 240.0F : 200.0F);
            layoutParams.height = DLLRes.dip2px(199.0F);

            window.setAttributes(layoutParams);

            // The first child of the window's content view gets a 16dp left margin. Its layout
            // params are cast to MarginLayoutParams.
            View rootView = window.getDecorView().findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                View contentView = ((ViewGroup) rootView).getChildAt(0);
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                margin.leftMargin = DLLRes.dip2px(16.0F);
                contentView.setLayoutParams(margin);
            }
        }
    }

    @Override
    public void onDialogReady() {
    }

    /**
     * This override leaves the body empty, so focus changes neither call the superclass nor
     * reapply setupWindow.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    private void updateCountdownText(int time) {
        // For example, an endTime minus curTime of 3725 at tick 1 with an offset of 2 leaves 3722,
        // shown as 01:02:02. A value of 86400 or more shows the day count, rounded up, in the hour
        // view with the day label and hides the other fields.
        long countdown = model.endTime - model.curTime - time - offsetSeconds;
        if (countdown >= DAY_SECONDS) {
            long day = countdown / DAY_SECONDS;
            if (countdown % DAY_SECONDS > 0) {
                ++day;
            }
            hourView.setText(String.valueOf(day));
            colonOneView.setText(DLLRes.getString(Res.string("thee_ope_recall_floater_privilege_day")));
            minuteView.setVisibility(View.GONE);
            secondView.setVisibility(View.GONE);
            colonTwoView.setVisibility(View.GONE);
        } else if (countdown > 0) {
            colonOneView.setText(DLLRes.getString(Res.string("thee_ope_recall_floater_colon")));
            colonTwoView.setVisibility(View.VISIBLE);
            minuteView.setVisibility(View.VISIBLE);
            secondView.setVisibility(View.VISIBLE);
            TimeUnit mTimeUnit = TimeUnit.SECONDS;
            // Below one day, the toHours(countdown) % 24 step leaves the hour count unchanged; the
            // minutes and seconds fields each take the remainder modulo 60.
            long hour = mTimeUnit.toHours(countdown) % 24;
            hourView.setText(String.format("%02d", hour));
            long min = mTimeUnit.toMinutes(countdown) % 60;
            minuteView.setText(String.format("%02d", min));
            long second = mTimeUnit.toSeconds(countdown) % 60;
            secondView.setText(String.format("%02d", second));
        } else {
            hourView.setText(String.format("%02d", 0));
            minuteView.setText(String.format("%02d", 0));
            secondView.setText(String.format("%02d", 0));
        }
    }

    private void refreshCountdown(int time) {
        updateCountdownText(time);
    }

    private ImplTimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * The delay arrives in milliseconds and is truncated to seconds. It is stored before show() so
     * every countdown refresh includes it.
     */
    public void showWithDelay(long delay) {
        this.offsetSeconds = delay / 1000;
        show();
    }

    /**
     * The time value is cast to int. Values 0 to 5 redraw the countdown, and the first larger
     * value detaches this observer and stops the time machine.
     */
    public class TimeCountdownObserver implements ImplTimeMachine.TimeObserver {
        public static final int COUNTDOWN_SECONDS = 5;

        private TimeCountdownObserver() {}

        @Override
        public void onTime(boolean background, long countingTime, long time, long countingDeltaMS) {
            int seconds = (int) time;
            if (COUNTDOWN_SECONDS - seconds >= 0) {
                refreshCountdown(seconds);
            } else {
                getTimeMachine().removeTimeObserver(this);
                getTimeMachine().stop();
            }
        }
    }

}
