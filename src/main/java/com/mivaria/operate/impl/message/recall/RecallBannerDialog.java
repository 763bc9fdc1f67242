/*
 * Shows a non-modal banner across the top of the game screen, filled from a RecallBannerModel with
 * the next-recharge offer, the accumulated rebate and a countdown to the activity's end. initViews
 * sets up the window, binds the texts and wires the banner click, which records the referrer,
 * starts the vending action, reports the click and dismisses. It then starts the close timer and
 * reports the exposure. Three things run side by side after that: an ImplTimeMachine whose
 * observer rewrites the countdown text, a 5-second progress animation, and a delayed dismiss
 * posted to the main thread.
 */
package com.mivaria.operate.impl.message.recall;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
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

class RecallBannerDialog extends AbsDialog {

    /**
     * All countdown arithmetic in this class is in seconds, so these constants divide the gap
     * between the model's endTime and curTime.
     */
    public static final long DAY_SECONDS = 86400L;
    public static final long HOUR_SECONDS = 60 * 60L;
    public static final long MINUTE_SECONDS = 60L;

    public TextView countdownView;
    public final RecallBannerModel model;
    public ImplTimeMachine timeMachine;

    public RecallBannerDialog(Context context, RecallBannerModel model) {
        // The layout is looked up by name through Res, so this class and the layout must agree on
        // every view id used below.
        super(context, new Builder().layout(Res.layout("thee_ope_recall_floater_dialog_banner")));
        this.model = model;
    }

    @Override
    public void initViews() {
        setupWindow();
        bindRebateText();
        // The countdown view has to be assigned before startCloseTimer runs, because the time
        // machine's observer writes into it through updateCountdownText.
        countdownView = findViewById(Res.id("thee_ope_recall_floater_banner_tv_countdown"));
        findViewById(Res.id("thee_ope_recall_banner")).setOnClickListener(v -> {
            Tracker.opt("install_app_success").put("referrer", DLLRes.getString(Res.string("thee_ope_recall_report_banner_download")));
            Tracker.opt("download_app_popup_click").put("referrer", DLLRes.getString(Res.string("thee_ope_recall_report_banner_download")));
            // The same referrer string goes to both tracker events and to the shared ImplEventId
            // attribute before the vending action starts.
            ImplEventId.EventAttribute.referrer = DLLRes.getString(Res.string("thee_ope_recall_report_banner_download"));
            new ImplVendingAppAction().setPathByRes(Res.string("thee_ope_impl_vending_app_limited_time_banner"))
                    .setHomeIntent().start(DLLImplApk.singleton().getProvider().gameActivity(), true);
            // The click is reported before dismiss(), so the model's type and notGetNum are still
            // read from a live dialog.
            ImplEventReport.reportRecallFloater(model.type, model.notGetNum, DLLRes.getString(Res.string("thee_ope_recall_floater_look_rebate")), "hengfu_click", true);
            dismiss();
        });
        //初始化定时器
        startCloseTimer();
        ImplEventReport.reportRecallFloater(model.type, model.notGetNum, "", "hengfu_exposure", true);
    }

    public final void startCloseTimer() {
        // The time machine calls the observer with a growing time value, and TimeCountdownObserver
        // redraws the countdown for values 0 through 5 only.
        timeMachine = new ImplTimeMachine(1L);
        timeMachine.addTimeObserver(new TimeCountdownObserver());
        timeMachine.start();
        ProgressBar progressBar = findViewById(Res.id("thee_ope_recall_progress_bar_close"));
        // The animation runs the progress from 0 to 100 over 5000 ms, the same span as the delayed
        // dismiss below. When it reaches 100, the bar is set back to 0.
        ValueAnimator closeTimer = ValueAnimator.ofInt(0, 100).setDuration(5000L);
        closeTimer.addUpdateListener(valueAnimator -> {
            int i = (int) valueAnimator.getAnimatedValue();
            progressBar.setProgress(i);
            if (i == 100) {
                progressBar.setProgress(0);
            }
        });
        // The dismiss is posted directly to the main looper, so it fires 5000 ms after this call
        // whether or not the animation has finished.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, 5000L);
        closeTimer.start();
        // The progress bar also works as the close button, and its click is reported with the
        // close string as a "hengfu_click".
        progressBar.setOnClickListener(v -> {
            dismiss();
            ImplEventReport.reportRecallFloater(model.type, model.notGetNum, DLLRes.getString(Res.string("thee_ope_event_str_close")), "hengfu_click", true);
        });
    }

    public final void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the game window behind
            // it, and clearing FLAG_NOT_FOCUSABLE keeps the banner able to take focus.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setBackgroundDrawable(new ColorDrawable());
            // Removing the dim flag and setting dimAmount to 0 stops the game from being darkened
            // behind the banner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            layoutParams.dimAmount = 0f;
            layoutParams.gravity = Gravity.TOP;
            // The banner is placed 48dp below the top, is 326dp wide, and wraps its content in
            // height.
            layoutParams.y = DLLRes.dip2px(48.0F);
            layoutParams.width = (int) DLLRes.dip2px(326.0F);
            layoutParams.height = (int) WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Both values are shown as the server-formatted strings, with no numeric formatting here.
     */
    public final void bindRebateText() {
        TextView remainMoney = findViewById(Res.id("thee_ope_recall_floater_banner_tv_money_again"));
        remainMoney.setText(model.nextRechargeMoney);
        TextView canRebateTv = findViewById(Res.id("thee_ope_recall_floater_banner_tv_num_get"));
        canRebateTv.setText(model.rebate);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window attributes are applied again on every focus change, so the position, size and
        // flags are restored if anything resets them.
        setupWindow();
    }

    /**
     * The remaining time is endTime minus curTime minus the observer's tick count. Days round up,
     * while hours and minutes truncate. For example, a gap of 90000 at tick 2 leaves 89998, which
     * shows 2 days; 7199 shows 1 hour; and any value of 0 or less shows 0 seconds.
     */
    public final void updateCountdownText(int time) {
        long countdown = model.endTime - model.curTime - time;
        SpannableString content;
        if (countdown >= DAY_SECONDS) {
            long day = countdown / DAY_SECONDS;
            if (countdown % DAY_SECONDS > 0) {
                ++day;
            }
            String countdownText = DLLRes.getString(Res.string("thee_ope_recall_banner_leftover_day"), day);
            content = highlightNumber(countdownText, String.valueOf(day));
            countdownView.setText(content);
        } else if (countdown >= HOUR_SECONDS) {
            long hour = countdown / HOUR_SECONDS;
            String countdownText = DLLRes.getString(Res.string("thee_ope_recall_banner_leftover_hour"), hour);
            content = highlightNumber(countdownText, String.valueOf(hour));
            countdownView.setText(content);
        } else if (countdown >= MINUTE_SECONDS) {
            long minute = countdown / MINUTE_SECONDS;
            String countdownText = DLLRes.getString(Res.string("thee_ope_recall_banner_leftover_minutes"), minute);
            content = highlightNumber(countdownText, String.valueOf(minute));
            countdownView.setText(content);
        } else if (countdown > 0) {
            String countdownText = DLLRes.getString(Res.string("thee_ope_recall_banner_leftover_second"), countdown);
            content = highlightNumber(countdownText, String.valueOf(countdown));
            countdownView.setText(content);
        } else {
            String countdownText = DLLRes.getString(Res.string("thee_ope_recall_banner_leftover_second"), 0);
            content = highlightNumber(countdownText, "0");
            countdownView.setText(content);
        }
    }

    /**
     * Only the first occurrence of the number in the formatted text gets the color and bold spans.
     * If the number is not found, indexOf returns -1, the bounds check fails, and the text comes
     * back unstyled.
     */
    public final SpannableString highlightNumber(String text, String number) {
        SpannableString ss = new SpannableString(text);
        int startIndex = text.indexOf(number);
        int endIndex = startIndex + number.length();
        if (startIndex >= 0 && endIndex <= text.length()) {
            ss.setSpan(new ForegroundColorSpan(DLLRes.getColor(Res.color("thee_ope_impl_color_recall_banner_time"))), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    @Override
    public void onDialogReady() {

    }

    /**
     * This accessor lets the inner observer reach the outer dialog's time machine so it can detach
     * itself and stop it.
     */
    private ImplTimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * The time value is cast to int. Values 0 to 5 refresh the countdown, and the first value
     * above 5 removes the observer and stops the time machine.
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

    private void refreshCountdown(int time) {
        updateCountdownText(time);
    }
}
