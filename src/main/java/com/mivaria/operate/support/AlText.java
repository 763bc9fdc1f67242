/*
 * Static text helpers that build styled CharSequences by finding keywords in a string, format
 * resources or HTML, parse numbers and dates leniently, and write to the clipboard. spanFormat
 * feeds each pair's keyword into the format's placeholders in order, then hands the result to
 * applySpans, which styles the first occurrence of each keyword. Parse failures are printed and
 * replaced by the caller's default, or by the current time for dates.
 */
package com.mivaria.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlText {
    public static final String NULL = "";
    public static CharSequence applySpans(String what, Pair<String, CharacterStyle[]>... spans) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(what);
        try {
            for (Pair<String, CharacterStyle[]> span : spans) {
                String keyword = span.first;
                // Only the first occurrence is styled; a missing keyword gives -1, setSpan throws,
                // and the catch leaves the remaining pairs unapplied while still returning the
                // builder.
                int start = what.indexOf(keyword);
                for (CharacterStyle partSpan : span.second) {
                    // EXCLUSIVE_INCLUSIVE lets text inserted right after the keyword take on the
                    // style, but not text inserted before it.
                    ssb.setSpan(partSpan, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ssb;
    }
    public static CharSequence htmlFormat(int htmlRes, Object... args) {
        return htmlFormat(Res.resource().getString(htmlRes), args);
    }

    public static boolean match(String source, String regex) {
        // String.matches needs the whole string to match the regex; a null source is simply false.
        return source != null && source.matches(regex);
    }

    public static boolean nonEmpty(CharSequence... texts) {
        // A null array is false, but an empty array is true because no element fails; any null or
        // empty element makes the result false.
        if (texts == null) return false;
        for (CharSequence text : texts) if (TextUtils.isEmpty(text)) return false;
        return true;
    }

    public static String safe(String text) {
        return text != null ? text : NULL;
    }

    public static CharSequence spanFormat(String formatString, Pair<String, CharacterStyle[]>... spans) {
        String[] keywords = new String[spans.length];
        for (int i = 0; i < spans.length; i++) keywords[i] = spans[i].first;
        // Example: "Pay %s now" with a pair keyed "5 USD" becomes "Pay 5 USD now" with the styles
        // on "5 USD"; formatting uses the default locale.
        return AlText.applySpans(String.format(formatString, (Object[])keywords), spans);
    }


    public static String toDate(long timestamp, String format) {
        // Uses the device's default locale, so month and day names follow the user's language.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timestamp));
    }

    public static double toDouble(String value, double defValue) {
        double val = defValue;
        // A null value returns defValue without logging; unparsable text such as "abc" prints the
        // exception and also returns defValue.
        if (value != null) {
            try {
                val = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static int toInteger(String value, int defValue) {
        int val = defValue;
        // Decimals such as "12.5" fail Integer.parseInt and fall back to defValue.
        if (value != null) {
            try {
                val = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static long toLong(String value, long defValue) {
        long val = defValue;
        // Text outside the long range fails like any other bad input and gives defValue.
        if (value != null) {
            try {
                val = Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static long toTimestamp(String source, String dateFormat) {
        try {
            Date date = new SimpleDateFormat(dateFormat, Locale.getDefault()).parse(source);
            if (date != null) return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed parse yields the current time, not a marker value, so callers cannot tell it
        // apart from a real date of now.
        return new Date().getTime();
    }

    public static void writeClipboard(String content) {
        ClipboardManager cm = (ClipboardManager) AlContext.appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the empty NULL string; nothing is written when the clipboard service
        // is unavailable.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(AlText.NULL, content));
    }

    public static CharSequence htmlFormat(String htmlFormat, Object... args) {
        // Arguments are formatted into the pattern with a fixed locale before parsing as HTML, so
        // markup inside args is interpreted too.
        return Html.fromHtml(String.format(Locale.CHINA, htmlFormat, args));
    }

    @SafeVarargs
    public static CharSequence spanFormat(int formatRes, Pair<String, CharacterStyle[]>... spans) {
        String[] keywords = new String[spans.length];
        for (int i = 0; i < spans.length; i++) keywords[i] = spans[i].first;

        // Same keyword feeding as the String overload, but the pattern comes from a string
        // resource through Res.
        return applySpans(Res.getString(formatRes, (Object[])keywords), spans);
    }

}
