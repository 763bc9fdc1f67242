/*
 * Builds the styled privacy-consent text for a login screen. formatContent fills a format template
 * with each content entry's name. createSpannableText then finds each name in that text and adds a
 * color span, plus a clickable span for Privacy entries. Subclasses supply getActivity and
 * onPrivacyClick, which the click span calls to find the host activity and handle the chosen
 * entry.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;

public abstract class PrivacyStringBuilder {

    public SpannableStringBuilder createSpannableText(final LoginUiModel model) {
        PrivacySpannableHolder privacySpannable = model.getPrivacySpannableHolder();
        final String content = formatContent(privacySpannable);
        final SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        try {
            for (PrivacySpannableHolder.Content privacy : privacySpannable.getContents()) {
                final String name = privacy.getName();
                // indexOf matches only the first occurrence of the name. If the name is absent,
                // start is -1 and setSpan throws; the catch below absorbs it, leaving that entry
                // and all later ones unstyled.
                int start = content.indexOf(name);
                // A color of 0 means no color was set, so no foreground span is added for this
                // entry.
                if (privacy.getColor() != 0) {
                    ssb.setSpan(new ForegroundColorSpan(privacy.getColor()), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (privacy instanceof PrivacySpannableHolder.Privacy) {
                    ssb.setSpan(createPrivacySpan((PrivacySpannableHolder.Privacy) privacy), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssb;
    }

    /**
     * A click does nothing when the resolved activity is not valid. Exceptions from onPrivacyClick
     * are printed and swallowed, so a failing handler does not propagate out of the click.
     */
    public final PrivacySpan createPrivacySpan(final PrivacySpannableHolder.Privacy privacy) {
        return new PrivacySpan() {
            @Override
            public void onClick(View widget) {
                Activity activity = getActivity(widget);
                if (AlChecker.isActivityValid(activity)) {
                    try {
                        onPrivacyClick(activity, privacy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public final String formatContent(PrivacySpannableHolder spannableHolder) {
        final PrivacySpannableHolder.Content[] privacies = spannableHolder.getContents();
        // Names are passed in getContents order, so the template's placeholders must follow that
        // order. For example, the template "Agree to %s and %s" with names A and B gives "Agree to
        // A and B".
        String[] placeholder = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            placeholder[i] = privacies[i].getName();
        }

        if (spannableHolder.getTitle() != null) {
            return String.format(spannableHolder.getTitle(), placeholder);
        } else {
            // Without a title, the holder's getColor value is passed to Res.getString as the
            // template source, with the same names as format arguments.
            return Res.getString(spannableHolder.getColor(), placeholder);
        }
    }

    public abstract Activity getActivity(View v);

    public abstract void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy);

    public abstract static class PrivacySpan extends ClickableSpan {

        /**
         * The private constructor lets only code inside this class extend the span, as
         * createPrivacySpan does with an anonymous subclass.
         */
        private PrivacySpan() {}

        @Override
        public void updateDrawState(TextPaint ds) {
            // Removes the default link underline; any color comes from the separate
            // ForegroundColorSpan.
            ds.setUnderlineText(false);
        }
    }
}
