package com.mivaria.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * A TextView for the SDK's rich texts: html with &lt;a&gt; labels, a colour, line spacing and a size;
 * a tapped label is handed to the listener as its href.
 */
public class AlignTextView extends TextView {

    public AlListener<String> onALabelClick;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param text     html text (a String) or an already styled text
     * @param colorRes colour resource of the text
     * @param spacing  extra line spacing in dp
     * @param sp       text size in sp
     */
    public void setAlignText(CharSequence text, int colorRes, float spacing, int sp) {
        setTextColor(Res.getColor(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Spacing is given in dp and converted to px, so 3f adds 3 dp per line at any density.
        setLineSpacing(Res.dip2px(spacing), 1.0f);
        // null shows as empty text. A String is parsed as html; any other CharSequence keeps its
        // own spans.
        CharSequence styled = text == null ? "" : (text instanceof String ? Html.fromHtml((String) text) : text);
        SpannableStringBuilder builder = new SpannableStringBuilder(styled);
        // Each URLSpan is swapped for a ClickableSpan over the same range. A tap then hands the
        // href to onALabelClick instead of opening it, and with no listener the tap does nothing.
        for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onALabelClick != null) {
                        onALabelClick.onFinished(new AlResult<>(0, true, "", span.getURL()));
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Links keep the theme's link colour but lose the underline.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
        // Without LinkMovementMethod the ClickableSpans would get no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void updateAlignText(CharSequence text, int colorRes, float spacing, int sp) {
        setAlignText(text, colorRes, spacing, sp);
    }

    /**
     * The listener is read at tap time, so it may be set after setAlignText.
     */
    public void setOnALabelClick(AlListener<String> listener) {
        this.onALabelClick = listener;
    }
}
