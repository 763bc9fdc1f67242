/*
 * Turns a small tagged markup string into styled, clickable text on one TextView and keeps that
 * view's size, color, padding and line spacing in step with the helper's fields. The constructor
 * caches the pixel value of one sp and one dip, applies defaults and installs the touch handling.
 * Callers then usually go through update, which sets color, spacing and size before the text.
 * applyText scans the string with TAG_PATTERN and bakes the current textSizePx and textColor into
 * each span, so those values must be set first. Link taps are found by CustomLinkMovementMethod
 * and reported to the listener with the tag's URL.
 */
package com.mivaria.operate.impl.vending.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PromptAlignTextHelper {

    /**
     * The alternatives are tried in order at each position: font color (groups 1-2), bold wrapping
     * a font color (3-4), bold (5), link (6-7), link with a style color (8-10), self-closing font
     * size (11), and a line break with no group. Inner text and attribute values use \S, so a tag
     * whose text contains whitespace does not match and is shown literally.
     */
    public static final String TAG_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|"
            + "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|"
            + "<b\\s*?>(\\S*?)</b\\s*?>|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
            + "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
            + "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|<br\\s*?/\\s*?>";

    public final TextView textView;
    public final Context context;
    /**
     * Pixels for one sp and, below, one dip on this view's display, used to convert every size
     * passed in; with a scale of 3, 14 sp becomes 42 px.
     */
    public final float spSize;
    public final float dipSize;
    /**
     * These values are in pixels. applyStyle pushes all of them to the view at once, so a later
     * applyStyle overwrites padding set directly on the view.
     */
    public float textSizePx;
    public float paddingHorizontal;
    public float paddingVertical;
    public float lineSpacing;
    public int textColor;
    /**
     * Set on each ACTION_DOWN by the touch listener.
     */
    public long touchDownTime;
    /**
     * Receives the URL of a tapped link; while it is null, taps on links do nothing.
     */
    public AlListener<String> listener;

    /**
     * 构造文本处理器
     *
     * @param textView 文本视图
     */
    public PromptAlignTextHelper(TextView textView) {
        this.textView = textView;
        this.context = textView.getContext();
        this.spSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        this.dipSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        initDefaults();
        setupTouch();
    }

    /**
     * 设置内边距水平值,单位dip
     *
     * @param v 数值
     */
    public void setPaddingHorizontal(float v) {
        // Only left and right change; top and bottom keep what the view has now. For example, 8
        // with dipSize 2.0 gives 16 px on each side, truncated by the int cast.
        this.paddingHorizontal = v * dipSize;
        textView.setPadding((int) paddingHorizontal, textView.getPaddingTop(), (int) paddingHorizontal, textView.getPaddingBottom());
    }

    /**
     * 设置内边距垂直值,单位dip
     *
     * @param v 数值
     */
    public void setPaddingVertical(float v) {
        // Same as setPaddingHorizontal, but for top and bottom; left and right are kept.
        this.paddingVertical = v * dipSize;
        textView.setPadding(textView.getPaddingLeft(), (int) paddingVertical, textView.getPaddingRight(), (int) paddingVertical);
    }

    /**
     * 设置点击回调监听器
     *
     * @param listener 监听器
     */
    public void setListener(AlListener<String> listener) {
        this.listener = listener;
    }

    /**
     * 初始化默认样式和行为
     */
    public final void initDefaults() {
        // Defaults are 13 sp text, no padding, black, and extra line spacing of a tenth of the
        // text size (39 px text gives 3.9 px).
        this.textSizePx = 13 * spSize;
        this.paddingHorizontal = 0 * dipSize;
        this.paddingVertical = 0 * dipSize;
        this.lineSpacing = textSizePx * 0.1f;
        this.textColor = Color.BLACK;
        // The view is made multi-line and given the shared link movement method so link spans
        // receive taps. The transparent highlight hides the selection tint on a pressed link.
        textView.setClickable(true);
        textView.setMovementMethod(CustomLinkMovementMethod.getInstance());
        textView.setSingleLine(false);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setLinkTextColor(textColor);
        textView.setHighlightColor(Color.TRANSPARENT);
        applyStyle();
    }

    /**
     * 设置触摸事件监听以处理点击
     */
    public final void setupTouch() {
        // Runs before the view's own touch handling. Returning false on down and up lets the view
        // and its movement method still process them, while returning true on move consumes every
        // move event so it never reaches the view.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        // performClick runs on each ACTION_DOWN, before the finger lifts.
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        long duration = System.currentTimeMillis() - touchDownTime;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * 应用文本大小、颜色和内边距样式
     */
    public final void applyStyle() {
        // Size is set in px because textSizePx is already converted; line spacing is additive,
        // with a multiplier of 1.0.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setTextColor(textColor);
        textView.setLinkTextColor(textColor);
        textView.setPadding((int) paddingHorizontal, (int) paddingVertical, (int) paddingHorizontal, (int) paddingVertical);
        textView.setLineSpacing(lineSpacing, 1.0f);
    }

    /**
     * 设置文本内容并请求重新布局
     *
     * @param text 文本内容
     */
    public final void setTextAndLayout(String text) {
        // A null text leaves the current content in place; an empty string goes on to applyText,
        // which clears the view.
        if (null == text) {
            return;
        }
        applyText(text);
        textView.requestLayout();
    }

    /**
     * 应用文本内容并解析标签
     *
     * @param v 原始文本
     */
    public final void applyText(String v) {
        // Empty input clears the view and skips parsing.
        if (TextUtils.isEmpty(v)) {
            textView.setText("");
            return;
        }
        // Escaped slashes (a backslash before a slash, as in JSON-escaped closing tags) become
        // plain slashes before matching, and outer whitespace is trimmed.
        v = v.replace("\\/", "/").trim();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        Pattern pattern = Pattern.compile(TAG_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(v);
        int lastEnd = 0;
        while (matcher.find()) {
            String match = matcher.group(0);
            // The match is located by searching for its text from lastEnd, the end of the previous
            // tag, so anything between the two tags is copied as plain text.
            int start = v.indexOf(match, lastEnd);
            // Untagged text before this tag gets the current default size and color. For example,
            // "Hi <b>you</b>!" yields "Hi " plain, "you" bold, then "!" plain from the tail step
            // below.
            if (start > lastEnd) {

                String plain = v.substring(lastEnd, start);
                int plainStart = ssb.length();
                ssb.append(plain);
                int plainEnd = ssb.length();
                ssb.setSpan(new AbsoluteSizeSpan((int) textSizePx), plainStart, plainEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(textColor), plainStart, plainEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Block block = new Block();
            block.rawTag = match;
            // Only one alternative matches at a time, and the first non-null leading group tells
            // which one; each branch fills the block's text, color and bold or url fields.
            if (matcher.group(1) != null) {
                // An unknown color string falls back to the default text color.
                block.color = parseColorOrDefault(matcher.group(1));
                block.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                block.color = parseColorOrDefault(matcher.group(3));
                block.text = matcher.group(4);
                block.bold = true;
            } else if (matcher.group(5) != null) {
                // An empty bold tag gives empty text here, so nothing is appended for it.
                block.text = matcher.group(5);
                block.bold = true;
                block.color = textColor;
            } else if (matcher.group(6) != null) {
                block.url = matcher.group(6);
                block.text = matcher.group(7);
                block.color = textColor;
            } else if (matcher.group(8) != null) {
                block.url = matcher.group(8);
                block.color = parseColorOrDefault(matcher.group(9));
                block.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // The size tag emits no text but changes textSizePx, and through applyStyle also
                // the view's base size, so every span built after it in this call uses the new
                // size. A value that fails to parse falls back to 13, and the number is passed to
                // setTextSizeSp, so it is treated as sp.
                float sizeDp;
                try {
                    sizeDp = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                    sizeDp = 13;
                }
                setTextSizeSp(sizeDp);
                block.text = "";
            } else {
                // Only the line-break alternative has no group, so it becomes a newline.
                block.text = "\n";
            }
            if (!block.text.isEmpty()) {
                int spanStart = ssb.length();
                ssb.append(block.text);
                int spanEnd = ssb.length();
                // Size and color are fixed into the span now; later changes to textSizePx or
                // textColor do not restyle text that is already built.
                ssb.setSpan(new AbsoluteSizeSpan((int) textSizePx), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(block.color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (block.bold) {
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!TextUtils.isEmpty(block.url)) {
                    // The span captures the block, so the click hands back this tag's URL. It is
                    // drawn in the tag's color instead of the view's link color, with no
                    // underline.
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (listener != null) {
                                listener.onFinished(new AlResult<>(AlResult.OK, block.url));
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            super.updateDrawState(paint);
                            paint.setUnderlineText(false);
                            paint.setColor(block.color);
                            paint.clearShadowLayer();
                        }
                    }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The search for the next run of plain text starts right after this tag.
            lastEnd = start + match.length();
        }
        // Text after the last tag, or the whole string when no tag matched, is appended with
        // default styling.
        if (lastEnd < v.length()) {
            String remaining = v.substring(lastEnd);
            int start = ssb.length();
            ssb.append(remaining);
            int end = ssb.length();
            ssb.setSpan(new AbsoluteSizeSpan((int) textSizePx), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(ssb);
        textView.requestLayout();
    }

    /**
     * 更新文本、颜色、行间距并触发布局
     *
     * @param text         文本内容
     * @param color        颜色资源ID
     * @param lineSpacing  行间距（dip）
     * @param textSizeSp   字体大小（sp）
     */
    public void update(String text, int color, float lineSpacing, int textSizeSp) {
        // Empty or null text hides the view, but the rest still runs, so the style fields are
        // updated anyway.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // color is a resource id resolved through DLLRes. Color, spacing and size are applied
        // before the text so that the spans built by applyText pick them up.
        setTextColor(DLLRes.getColor(color));
        setLineSpacingDip(lineSpacing);
        setTextSizeSp(textSizeSp);
        setTextAndLayout(text);
    }

    /**
     * 更新文本、颜色、行间距并触发布局和无效化
     *
     * @param text         文本内容
     * @param color        颜色资源ID
     * @param lineSpacing  行间距（dip）
     * @param textSizeSp   字体大小（sp）
     */
    public void updateAndInvalidate(String text, int color, float lineSpacing, int textSizeSp) {
        // Same steps as update, followed by an invalidate that forces a redraw.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        setTextColor(DLLRes.getColor(color));
        setLineSpacingDip(lineSpacing);
        setTextSizeSp(textSizeSp);
        setTextAndLayout(text);
        textView.invalidate();
    }

    /**
     * 设置文本大小为sp单位
     *
     * @param v 字体大小（sp）
     */
    public final void setTextSizeSp(float v) {
        // Converts sp to px, so 14 sp with spSize 3.0 gives 42 px, then reapplies the whole style.
        textSizePx = v * spSize;
        applyStyle();
    }

    /**
     * 设置行间距为dip单位
     *
     * @param v 行间距（dip）
     */
    public final void setLineSpacingDip(float v) {
        lineSpacing = v * dipSize;
        textView.setLineSpacing(lineSpacing, 1.0f);
    }

    /**
     * 设置文本颜色
     *
     * @param color 颜色
     */
    public final void setTextColor(int color) {
        this.textColor = color;
        applyStyle();
    }

    /**
     * Accepts any string Color.parseColor accepts, such as #RRGGBB or a color name.
     */
    private int parseColorOrDefault(String s) {
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * 文本块数据结构
     */
    public static class Block {
        /**
         * Holds one parsed tag: the text to append, its color, the bold flag, an optional URL, and
         * the matched tag text in rawTag.
         */
        public String text;
        public String rawTag;
        public String url;
        public int color;
        public boolean bold;

        /**
         * Because the constructor is private, only the enclosing class creates blocks.
         */
        private Block() {}
    }

    /**
     * 自定义链接移动方法
     */
    public static class CustomLinkMovementMethod extends LinkMovementMethod {
        /**
         * One instance is shared by every helper's TextView and is created on the first
         * getInstance call.
         */
        public static CustomLinkMovementMethod instance;

        /**
         * 获取单例实例
         *
         * @return 自定义链接移动方法实例
         */
        public static CustomLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new CustomLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only down and up are handled here; other actions go straight to the base class.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts the touch point to layout coordinates by removing the padding and
                // adding the scroll, so that offset is the character under the finger.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                // A zero-length range at offset returns the spans covering that character; if
                // several overlap, the first one wins.
                ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (spans.length != 0) {
                    // Down on a link is consumed without clicking so the view keeps receiving the
                    // gesture; the click fires on up.
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget);
                    }
                    return true;
                } else {
                    // Touches outside links clear any selection before the base class handles
                    // them.
                    Selection.removeSelection(buffer);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
