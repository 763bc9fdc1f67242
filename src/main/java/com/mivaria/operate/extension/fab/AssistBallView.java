/*
 * Draws the floating ball: an icon square, plus either a small gradient badge dot near its
 * top-right corner or a rounded gradient label holding text. slideProgress and rotation, set
 * through setAngleAndProgress, push the drawing partly past the docked edge given by mode and tilt
 * it around a pivot on that edge. updateText chooses between badge and label, and onMeasure widens
 * the view to fit the label. Sizes, colours, the icon and cached gradients live in a Conf filled
 * by Builder.applyDefaults and shared with the scroller view it creates.
 */
package com.mivaria.operate.extension.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.support.Res;

class AssistBallView extends View
{
    public final Conf conf;
    public final Paint badgePaint;
    public final Paint paint;
    public final Path textPath;
    /**
     * The screen edge the ball is docked to, one of the MODE_ constants. It selects the slide
     * direction, the rotation pivot and the label placement in onDraw.
     */
    public int mode= MODE_LEFT;
    public int alpha = 255;
    /**
     * updateText keeps showBadge and hasText exclusive: a badge dot, a text label, or neither.
     */
    public boolean showBadge;
    public boolean hasText;
    /**
     * Fraction of half the icon size by which the drawing slides toward the docked edge. Only
     * values above zero move the icon, while the label translation also uses negative values.
     */
    public float slideProgress;
    /**
     * Cached label rectangles, rebuilt when they are null or when the right-edge extra offset
     * changes.
     */
    public RectF textRect;
    public RectF textBackgroundRect;
    /**
     * The extra x offset used on the previous draw. A different value on the next draw rebuilds
     * the cached rectangles and the text gradient.
     */
    public int lastOffset=0;
    public int rotation;
    /**
     * Cleared by any rotation other than 360 and set again only by restoreDefaultRotation. While
     * it is cleared, a right-docked label at rest is shifted by scrollOffset.
     */
    public boolean isDefaultRotation=true;

    public static final int MODE_LEFT = 1;
    public static final int MODE_RIGHT = 2;
    public static final int MODE_TOP = 3;
    public static final int MODE_BOTTOM = 4;
    public static final float ZERO = 0f;
    /**
     * Square root of one half, used to place the badge on the icon's diagonal.
     */
    public static final float SQRT_HALF = 0.70710677F;

    public AssistBallView(Context context, Conf conf) {
        super(context);
        this.conf = conf;
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        badgePaint.setTextAlign(Paint.Align.CENTER);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(conf.dimens.textSize);
        textPath = new Path();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            // Layout is requested because the width chosen in onMeasure depends on alpha.
            requestLayout();
            invalidate();
        }
    }

    public int getSize() {
        return conf.dimens.size;
    }

    public void restoreDefaultRotation(){
        this.isDefaultRotation =true;
        if(mode == MODE_RIGHT && hasText){
            invalidate();
        }
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Half of the icon size
        int rightRadius = conf.dimens.size / 2;

        // The save lets the label branch restore the unslid canvas before it applies its own
        // translation.
        if (hasText) {
            canvas.save();
        }
        // Example at size 110 px (radius 55) with slideProgress 0.5 in MODE_LEFT: the canvas turns
        // by rotation around (27.5, 55), then moves 27.5 px left, so a quarter of the icon leaves
        // the view. MODE_BOTTOM slides down without rotating.
        if (slideProgress > ZERO) {
            if (mode == MODE_TOP){
                canvas.rotate(rotation,rightRadius,(1f - slideProgress) * rightRadius);
                canvas.translate(ZERO,- slideProgress * rightRadius);
            }else if (mode==MODE_LEFT){
                canvas.rotate(rotation,(1f - slideProgress) * rightRadius,rightRadius);
                canvas.translate(- slideProgress * rightRadius, ZERO);
            }else if (mode==MODE_RIGHT){
                canvas.rotate(rotation,(slideProgress +1f) * rightRadius,rightRadius);
                canvas.translate(slideProgress * rightRadius, ZERO);
            }else {
                canvas.translate(ZERO, slideProgress * rightRadius);
            }
        }else if (!isDefaultRotation&&mode==MODE_RIGHT&&hasText){
            canvas.translate(conf.dimens.scrollOffset,ZERO);
        }
        Drawable icon = conf.resources.icon;
        icon.setBounds(0, 0, conf.dimens.size, conf.dimens.size);
        icon.setAlpha(alpha);
        icon.draw(canvas);

        if (showBadge) {
            // With radius 55 and badgeRadius 8, offset = 55 - 47 * 0.7071 ≈ 21.8, so the dot is
            // centred at about (84.8, 21.8), near the icon's top-right corner.
            float badgeOffset = rightRadius - (rightRadius - conf.dimens.badgeRadius) * SQRT_HALF;
            float centerX = badgeOffset + conf.dimens.badgeRadius + rightRadius;
            float centerY = badgeOffset;
            badgePaint.setColor(Color.WHITE);
            badgePaint.setShader(null);
            // A white circle of shadowRadius is drawn first, so the slightly smaller gradient dot
            // drawn over it gets a white ring.
            canvas.drawCircle(centerX, centerY, conf.dimens.shadowRadius, badgePaint);
            // Built on first use and then reused from conf on every later draw.
            if (conf.resources.badgeGradient == null) {
                conf.resources.badgeGradient = new LinearGradient(centerX - conf.dimens.badgeRadius, centerY,
                        centerX + conf.dimens.badgeRadius, centerY, conf.resources.gradientColors, conf.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            badgePaint.setShader(conf.resources.badgeGradient);
            canvas.drawCircle(centerX, centerY, conf.dimens.badgeRadius, badgePaint);
        } else if (hasText) {
            int add=0;
            canvas.restore();
            Conf.Dimen dim = conf.dimens;
            float textWidth = paint.measureText(conf.resources.text);
            if (mode==MODE_TOP) {
                canvas.translate(dim.textInset, -dim.textOffsetY);
            } else if(mode==MODE_LEFT) {
                canvas.translate(dim.textOffsetX + (- slideProgress * rightRadius), -dim.textInset);
            } else if(mode==MODE_RIGHT){
                int base=0;
                // In MODE_RIGHT, up to a slideProgress of 0.5 the label is nudged right by
                // scrollOffset, and beyond that left by half the stroke width. A negative progress
                // also sets add, which shifts the rectangles and the text right by scrollOffset.
                if (slideProgress <= 0.5){
                    base=conf.dimens.scrollOffset;
                }else {
                    base=-conf.dimens.strokeWidth/2;
                }
                if (slideProgress >= ZERO) {
                    canvas.translate((slideProgress * rightRadius) - textWidth - dim.textInset+base, -dim.badgeRadius);
                } else {
                    //slideProgress为负值时文字区域整体右移
                    add=conf.dimens.scrollOffset;
                    canvas.translate((slideProgress * rightRadius) - textWidth - dim.textInset+base, -dim.textInset);
                }
            } else {
                canvas.translate(dim.textInset, slideProgress * rightRadius -dim.badgeRadius);
            }
            float backgroundEndX = textWidth + conf.dimens.textPaddingH;
            float textX = rightRadius - conf.dimens.textInset;
            float rectY = conf.dimens.rectTop;
            float rectHeight = conf.dimens.rectHeight;
            int strokeWidth = conf.dimens.strokeWidth;
            // The background is the label rectangle grown by strokeWidth on every side. Drawn
            // white beneath the gradient fill, it shows as a border.
            if (textBackgroundRect == null||add!=lastOffset) {
                textBackgroundRect = new RectF(
                        textX - strokeWidth+add,
                        rectY - strokeWidth,
                        textX + backgroundEndX + strokeWidth+add,
                        rectY + rectHeight + strokeWidth
                );
            }
            textPath.reset();
            textPath.addRoundRect(
                    textBackgroundRect,
                    mode==MODE_RIGHT?conf.dimens.radiiRight:conf.dimens.radiiLeft,
                    Path.Direction.CW
            );
            paint.setColor(Color.WHITE);
            paint.setShader(null);
            canvas.drawPath(textPath, paint);

            if (textRect == null||add!=lastOffset) {
                textRect = new RectF(
                        textX+add,
                        rectY,
                        textX  + backgroundEndX+add,
                        rectY + rectHeight
                );
            }
            textPath.reset();
            textPath.addRoundRect(
                    textRect,
                    mode==MODE_RIGHT?conf.dimens.radiiRight:conf.dimens.radiiLeft,
                    Path.Direction.CW);

            // The gradient runs horizontally across the label rectangle and is rebuilt together
            // with the rectangles when add changes.
            if (conf.resources.textGradient == null||add!=lastOffset) {
                conf.resources.textGradient = new LinearGradient(textRect.left, textRect.top,
                        textRect.right, textRect.top, conf.resources.gradientColors, conf.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            paint.setShader(conf.resources.textGradient);
            canvas.drawPath(textPath, paint);

            // Draw the text
            paint.setColor(Color.WHITE);
            paint.setShader(null);
            // Text starts at the icon's centre x. When add is non-zero it moves by add minus
            // textInset to stay inside the shifted rectangle.
            canvas.drawText(conf.resources.text, rightRadius+(add==0?0:add-conf.dimens.textInset), conf.dimens.textBaseline, paint);
            lastOffset=add;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A label needs maxWidth. Otherwise, and also in MODE_RIGHT with alpha exactly 178, the
        // view is the square icon size.
        final int width = hasText && (mode != MODE_RIGHT || alpha != 178)
                ? conf.dimens.maxWidth
                : conf.dimens.size;
        final int height = conf.dimens.size;
        setMeasuredDimension(width, height);
    }

    public void setAngleAndProgress(int rotation, float slideOffset) {
        if (rotation != 360){
            this.isDefaultRotation =false;
        }
        // Nothing changes unless the offset differs from the current one, so a new rotation alone
        // is not stored. Negative offsets are stored without a redraw.
        if (slideOffset != slideProgress) {
            this.slideProgress=slideOffset;
            if (rotation != this.rotation) {
                this.rotation = rotation;
            }
            if (slideOffset >= 0f) {
                invalidate();
            }
        }
    }

    public void updateText(boolean extract, String data) {
        // extract hides both indicators and reports the dot as read, without requesting layout or
        // a redraw.
        if (extract) {
            showBadge=false;
            hasText=false;
            RedDotProvider.getInstance().setReadReported(true);
        } else{
            // Empty data shows the badge dot; any other text shows the label with that text.
            if (TextUtils.isEmpty(data)) {
                showBadge=true;
                hasText=false;
            } else {
                showBadge=false;
                hasText=true;
                conf.resources.text=data;
            }
            //有红点的时候就不是已读状态
            RedDotProvider.getInstance().setReadReported(false);
            // Clearing the cached rectangles makes the next draw size them to the new text width.
            textRect=null;
            textBackgroundRect=null;
            requestLayout();
            invalidate();
        }
    }

    public void setIcon(final Bitmap iconBitmap) {
        conf.resources.icon = new BitmapDrawable(getResources(), iconBitmap);
        invalidate();
    }

    public static class Builder {
        public final Context context;
        public final Conf conf;

        //创建和初始化一个Builder，此时仅填充了必要的参数
        private Builder(Context context) {
            // Defaults are applied immediately, so createScroller can be called right after
            // newBuilder.
            this.context=context;
            conf= new Conf();
            applyDefaults();
        }

        public AssistScrollerView createScroller() {
            return new AssistScrollerView(context,conf);
        }

        public final void applyDefaults() {
            // Pixels per dp and per sp. For example, at density 2.0 size is 110 px, maxWidth 152
            // and badgeRadius 8. Each value is truncated to int, so a 1.5 dp stroke becomes 1 px
            // at density 1.
            float density=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,context.getResources().getDisplayMetrics());
            float scaledDensity=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,1,context.getResources().getDisplayMetrics());
            conf.dimens.maxWidth= (int) (76 * density);
            conf.dimens.size= (int) (55 * density);
            conf.dimens.textSize= (int) (8 * scaledDensity);
            conf.dimens.badgeRadius= (int) (4  * density);
            conf.dimens.shadowRadius= (int) (5.5 * density);
            conf.dimens.strokeWidth= (int) (1.5 * density);
            conf.dimens.textBaseline= (int) (19 * density);
            conf.dimens.textPaddingH= (int) (9 * density);
            conf.dimens.rectHeight= (int) (12 * density);
            conf.dimens.textInset= (int) (5  * density);
            conf.dimens.textOffsetY= (int) (1 * density);
            conf.dimens.textOffsetX= (int) (6.5 * density);
            conf.dimens.rectTop= (int) (10  * density);
            conf.resources.icon= Res.getDrawable(Res.drawable("thee_ope_pop_logo_normal"));
            conf.resources.gradientColors=new int[]{
                    Res.getColor(Res.color("thee_ope_color_fab_fe4e5a")),
                    Res.getColor(Res.color("thee_ope_color_fab_ff8e4f"))
            };
            conf.dimens.scrollOffset= (int) (16 * density);
            // Eight values, an x and a y radius for each corner in the order top-left, top-right,
            // bottom-right, bottom-left, as Path.addRoundRect expects. The left variant keeps the
            // bottom-left corner square, the right variant the bottom-right.
            conf.dimens.radiiLeft= new float[]{
                    (int) (8 * density), (int) (8 * density),//左上角
                    (int) (7 * density), (int) (7 * density),//右上角
                    (int) (7 * density), (int) (7 * density),//右下角
                    0, 0//左下角
            };
            conf.dimens.radiiRight=new float[]{
                    (int) (7 * density), (int) (7 * density),//左上角
                    (int) (8 * density), (int) (8 * density),//右上角
                    0, 0,//右下角
                    (int) (7 * density), (int) (7 * density)//左下角
            };
            conf.dimens.gradientStops=new float[]{0.0f,1.0f};
        }

    }

    /**
     * Pixel sizes and drawing resources shared by the builder, this view and the scroller it
     * creates. Dimen and Res are inner classes, so instances exist only inside a Conf.
     */
    public static class Conf {
        public final Dimen dimens;
        public final Res resources;

        public class Dimen {
            public int maxWidth;
            public int size;
            public int badgeRadius;
            public int shadowRadius;
            public int strokeWidth;
            public int textSize;
            public int textBaseline;
            public int textPaddingH;
            public int rectHeight;
            public int textInset;
            public int scrollOffset;
            public int textOffsetY;
            public int textOffsetX;
            public int rectTop;
            public float[] radiiRight;
            public float[] radiiLeft;
            public float[] gradientStops;
        }

        public class Res {
            public Drawable icon;
            public String text;
            public int[] gradientColors;
            public LinearGradient badgeGradient;
            public LinearGradient textGradient;
        }

        Conf() {
            dimens=new Dimen();
            resources=new Res();
        }

    }
}
