/*
 * Shows the anti-addiction time-limit dialog described by an AgaDialogEntity, whose texts may
 * carry a %before_start% placeholder that a once-per-second countdown keeps rewriting. initViews
 * fills the title, the content and the remaining-time row. The first of these that needs a live
 * countdown starts the single TimeMachine the dialog owns, and later requests are ignored. When
 * the countdown reaches its threshold, the listener gets OK with this dialog. Links in labels and
 * button texts are opened through ALabelSupport with the owner activity.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * @描述：aga防沉迷弹窗
 */
public class AgaDialog extends ActionDialog implements AlListener<String> {

    /**
     * Non-null only while a countdown runs; startCountdown checks it so that a second timer is
     * never created.
     */
    public TimeMachine timeMachine;
    public TimeMachine.AbsoluteConditionTask countdownTask;
    public final AgaDialogEntity entity;
    public final AlListener<Dialog> listener;
    public final View.OnClickListener detailClickListener;

    /**
     * Construction has a side effect: when the config enables logoutOnAga and the entity requires
     * logout, the account is logged out at once, before the dialog is shown.
     */
    public AgaDialog(Activity activity,
                     AgaDialogEntity entity,
                     View.OnClickListener detailClickListener,
                     DialogInterface.OnClickListener negativeClickListener,
                     DialogInterface.OnClickListener positiveClickListener,
                     AlListener<Dialog> listener) {
        super(activity, buildDialog(entity, negativeClickListener, positiveClickListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        this.entity = entity;
        this.listener = listener;
        this.detailClickListener = detailClickListener;
        if (OperateProvider.getInstance().getConfigModel().antiConfig.logoutOnAga && entity.isLogoutRequired()) {
            ApiAccount.logout();
        }
    }

    /**
     * Chooses the medium width when the entity has content and the normal width otherwise. Each
     * button runs the caller's listener first. Then, for a switch_account action, it sets the
     * login event id to the anti-addiction one, so the entity's action and its type must be
     * non-null whenever a button is clicked.
     */
    public static AbsDialog.Builder buildDialog(AgaDialogEntity entity,
                                                DialogInterface.OnClickListener negativeClickListener,
                                                DialogInterface.OnClickListener positiveClickListener) {
        return new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen(TextUtils.isEmpty(entity.getContent()) ? "thee_dialog_width_normal" : "thee_dialog_width_medium"))
                .negativeButton(entity.getNegativeText(), (dialog, which) -> {
                    negativeClickListener.onClick(dialog, which);
                    if (entity.getAction().getType().equals("switch_account")) {
                        EventId.EventAttribute.loginEventId = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                    }
                })
                .positiveButton(entity.getPositiveText(), (dialog, which) -> {
                    positiveClickListener.onClick(dialog, which);
                    if (entity.getAction().getType().equals("switch_account")) {
                        EventId.EventAttribute.loginEventId = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                    }
                });
    }

    /**
     * The real dismiss runs 800 ms later on a Handler of the calling thread, so that thread needs
     * a Looper. The countdown is stopped first, and any Throwable from the dismiss is swallowed
     * rather than propagated.
     */
    @Override
    public void dismiss() {
        // 延迟关闭，关闭前停止倒计时
        new Handler().postDelayed(() -> {
            cancelCountdown();
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }, 800L);
    }

    @Override
    public void initButtons() {
        // Button views exist only after the base setup, so URL spans in their texts are rewritten
        // afterwards, and only for buttons that have text.
        super.initButtons();
        CharSequence negative = entity.getNegativeText(), positive = entity.getPositiveText();
        if (!TextUtils.isEmpty(negative)) {
            linkifyUrls((TextView) findViewById(Res.id("thee_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positive)) {
            linkifyUrls((TextView) findViewById(Res.id("thee_id_tv_positive")));
        }
    }

    @Override
    public void initViews() {
        // With neither button shown, the parent gets 20 dp of bottom padding instead.
        if (TextUtils.isEmpty(entity.getNegativeText()) && TextUtils.isEmpty(entity.getPositiveText())) {
            findViewById(Res.id("thee_ope_aga_id_fll_parent")).setPadding(0, 0, 0, Res.dip2px(20.0F));
        }
        String key = "%before_start%";
        // Title and content are handled before the remaining row. If either of them holds the
        // placeholder, its view owns the countdown and the remaining row keeps its first text.
        refreshTitleAndContent(key);
        refreshRemainingView(key);
        TextView detailTv = findViewById(Res.id("thee_ope_aga_id_tv_detail"));
        String text = (entity.getDetail() == null ? "" : entity.getDetail().getText());
        if (!TextUtils.isEmpty(text)) {
            detailTv.setText(text);
            View detailLl = findViewById(Res.id("thee_ope_aga_id_ll_detail"));
            detailLl.setVisibility(View.VISIBLE);
            detailLl.setOnClickListener(detailClickListener);
        }
        setDimAmount(entity.getDimAmount());
    }

    public final void refreshTitleAndContent(String key) {
        String title = entity.getTitle();
        long totalSeconds = entity.getTotalSeconds();
        String template = entity.getTimeTemplate();
        String content = entity.getContent();
        AlignTextView titleTv = findViewById(Res.id("thee_ope_aga_id_atv_title"));
        AlignTextView contentTv = findViewById(Res.id("thee_ope_aga_id_atv_content"));
        // The placeholder is first filled with the full total time. A countdown is requested only
        // when totalSeconds is positive and the text holds the placeholder, and the content's
        // request is ignored if the title already started one.
        String titleFormat = (TextUtils.isEmpty(title) || !title.contains(key)) ?
                title :
                title.replaceAll(key, formatCountdown(totalSeconds, template));
        titleTv.setAlignText(titleFormat, Res.color("thee_ope_color_666666"), 4f, 15);
        if (totalSeconds > 0 && !TextUtils.isEmpty(title) && title.contains(key)) {
            startCountdown(null, titleTv, totalSeconds, title, key);
        }
        String contentFormat = (TextUtils.isEmpty(content) || !content.contains(key)) ?
                content :
                content.replaceAll(key, formatCountdown(totalSeconds, template));
        contentTv.setAlignText(contentFormat, Res.color("thee_ope_color_888888"), 3f, 12);
        if (totalSeconds > 0 && !TextUtils.isEmpty(content) && content.contains(key)) {
            startCountdown(null, contentTv, totalSeconds, content, key);
        }
        titleTv.setOnALabelClick(this);
        contentTv.setOnALabelClick(this);
    }

    public final void refreshRemainingView(String key) {
        long totalSeconds = entity.getTotalSeconds();
        long remaining = entity.getRemainingSeconds();
        String beforeStart = entity.getBeforeStartTitle();
        String afterStart = entity.getAfterStartTitle();
        String time = entity.getTimeText();
        String template = entity.getTimeTemplate();
        if (totalSeconds > 0 && remaining > 0) {
            TextView remainingTitle = findViewById(Res.id("thee_ope_aga_id_tv_remaining_title"));
            TextView remainingTime = findViewById(Res.id("thee_ope_aga_id_tv_remaining_time"));
            // totalSeconds >= remaining picks the before-start title. With total 300 and remaining
            // 120 this holds, and the title view is passed on so a tick can swap it. With total 60
            // and remaining 120 the after-start title shows and no view is passed.
            boolean beforeGame = totalSeconds >= remaining;
            String title = beforeGame ? beforeStart : afterStart;
            remainingTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            remainingTitle.setText(Html.fromHtml(title));
            remainingTime.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(time)) {
                String timeFormat = (time.contains(key) ? time.replaceAll(key, formatCountdown(totalSeconds, template)) : time);
                remainingTime.setText(Html.fromHtml(timeFormat));
                startCountdown(beforeGame ? remainingTitle : null, remainingTime, totalSeconds, time, key);
            }
            boolean invisible = remainingTitle.getVisibility() != View.VISIBLE && remainingTime.getVisibility() != View.VISIBLE;
            findViewById(Res.id("thee_ope_aga_id_ll_remaining")).setVisibility(invisible ? View.GONE : View.VISIBLE);
        }
    }

    public final void startCountdown(final TextView remainingTitleTv, final View tickView, long totalSeconds,
                                     final String text, final String key) {
        // Only one countdown runs per dialog: later calls are ignored until cancelCountdown clears
        // timeMachine.
        if (timeMachine != null) {
            return;
        }
        timeMachine = new TimeMachine(1L);
        countdownTask = new TimeMachine.AbsoluteConditionTask(totalSeconds) {
            @Override
            public void onTick(boolean keyguard, long previous, long counter, long target) {
                // On reaching the threshold, the timer is cancelled and the listener is notified.
                // The rest of this tick still runs and draws the remaining time clamped to 0.
                if (counter >= threshold) {
                    cancelCountdown();
                    listener.onFinished(new AlResult<Dialog>(AlResult.OK, AgaDialog.this));
                }
                // timestamp is the number of seconds left. It can drop below 0 once the threshold
                // is reached, so every display clamps it to 0.
                long timestamp = threshold - counter;
                if (tickView instanceof AlignTextView) {
                    AlignTextView alignTextView = (AlignTextView) tickView;
                    if (text.contains(key)) {
                        String content = text.replaceAll(key, formatCountdown(timestamp < 0 ? 0 : timestamp, entity.getTimeTemplate()));
                        alignTextView.updateAlignText(content, Res.color("thee_ope_color_666666"), 4f, 14);
                    }
                } else if (tickView instanceof TextView) {
                    final TextView tickedTextView = (TextView) tickView;
                    String template = entity.getTimeTemplate();
                    // In the before-start case the time view keeps its first text until timestamp
                    // falls below getRemainingSeconds. With remaining 120, from 119 on it shows
                    // the seconds left through the remaining template.
                    if (remainingTitleTv != null) {
                        // The after-start title is set once, on the first second below
                        // getRemainingSeconds().
                        if (timestamp == entity.getRemainingSeconds() - 1) {
                            remainingTitleTv.setText(Html.fromHtml(entity.getAfterStartTitle()));
                        }
                        if (timestamp < entity.getRemainingSeconds()) {
                            String currentTime = formatCountdown(timestamp < 0 ? 0 : timestamp, entity.getRemainingTemplate());
                            tickedTextView.setText(Html.fromHtml(currentTime));
                        }
                    } else if (text.contains(key)) {
                        // In the after-start case, the placeholder in the original time text is
                        // filled again each second with the seconds left.
                        String timeFormat = formatCountdown(timestamp < 0 ? 0 : timestamp, template);
                        tickedTextView.setText(Html.fromHtml(text.replaceAll(key, timeFormat)));
                    }
                }
            }
        };
        timeMachine.addTimeObserver(countdownTask);
        timeMachine.start();
    }

    public final void cancelCountdown() {
        // Does nothing unless both the timer and the task exist. Nulling both lets a later
        // startCountdown run again.
        if (timeMachine != null && countdownTask != null) {
            timeMachine.stop();
            timeMachine.removeTimeObserver(countdownTask);
            timeMachine = null;
            countdownTask = null;
        }
    }

    /**
     * Receives the link of a label tapped in the title or content and opens it through
     * ALabelSupport.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLink(getOwnerActivity(), result.data());
    }

    public final String formatCountdown(long diff, String template) {
        // An empty template yields an empty string. A template with none of %day%, %hour%, %min%
        // or %sec% comes back unchanged.
        if (TextUtils.isEmpty(template)) {
            return "";
        }
        // Hours, minutes and seconds are remainders within the next larger unit, so 90061 gives 1
        // day, 1 hour, 1 min and 1 sec. Days are not folded into hours, so %hour%:%min% on 90061
        // gives 1:1, and no value is zero-padded.
        long day = diff / 86400;
        long hour = (diff % 86400) / 3600;
        long min = (diff % 3600) / 60;
        long sec = diff % 60;
        if (!template.contains("%day%") && !template.contains("%hour%")
                && !template.contains("%min%") && !template.contains("%sec%")) {
            return template;
        }
        // s stays empty until the first token is found; each later token is replaced in s, so
        // earlier replacements are kept.
        String s = "";
        if (template.contains("%day%")) {
            s = template.replace("%day%", String.valueOf(day));
        }
        if (template.contains("%hour%")) {
            if (s.isEmpty()) {
                s = template.replace("%hour%", String.valueOf(hour));
            } else {
                s = s.replace("%hour%", String.valueOf(hour));
            }
        }
        if (template.contains("%min%")) {
            if (s.isEmpty()) {
                s = template.replace("%min%", String.valueOf(min));
            } else {
                s = s.replace("%min%", String.valueOf(min));
            }
        }
        if (template.contains("%sec%")) {
            if (s.isEmpty()) {
                s = template.replace("%sec%", String.valueOf(sec));
            } else {
                s = s.replace("%sec%", String.valueOf(sec));
            }
        }
        return s;
    }

    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = dimAmount;
        window.setAttributes(wl);
    }

    public final void linkifyUrls(TextView text) {
        CharSequence currentText = text.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(currentText);
        URLSpan[] spans = builder.getSpans(0, currentText.length(), URLSpan.class);
        // Only a text with URL spans is changed. Each span becomes a click handler routed to
        // ALabelSupport, and the press highlight is made transparent. LinkMovementMethod lets the
        // spans receive taps, and the TextView's own click listener is removed.
        if (spans.length > 0) {
            for (URLSpan spanToReplace : spans) {
                replaceUrlSpan(builder, spanToReplace);
            }
            text.setText(builder);
            text.setHighlightColor(Res.getColor(android.R.color.transparent));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setOnClickListener(null);
        }
    }

    public final void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
        int flags = builder.getSpanFlags(span);
        ClickableSpan alternative = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ALabelSupport.handleLink(getOwnerActivity(), span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // The replacement covers the whole text rather than the original range, keeps the original
        // span flags and drops the underline. The URLSpan is then removed, so it no longer opens
        // the link by itself.
        builder.setSpan(alternative, 0, builder.length(), flags);
        builder.removeSpan(span);
    }

}
