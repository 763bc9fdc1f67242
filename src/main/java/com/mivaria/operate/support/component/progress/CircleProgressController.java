/*
 * Makes an ImageView into a spinner. apply sets an ArcDrawable, a three-quarter ring in the given
 * colour and stroke, then starts a RotateAnimation about the view's centre. The animation repeats
 * without end at one turn per TURN_MS. stop clears the animation but leaves the drawable in place.
 * The short form of apply reads the progress colour resource.
 */
package com.mivaria.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;

/**
 * Turns an image view into a spinning circle: an open arc of a colour and stroke width (dp), turned
 * round by an endless animation until {@link #stop(ImageView)}.
 */
public class CircleProgressController {
    /**
     * One full turn takes this long, at constant speed because of the LinearInterpolator.
     */
    public static final long TURN_MS = 1000;

    /** The progress colour (thee_color_progress) with a 2 dp stroke. */
    public static void apply(ImageView view) {
        apply(view, Res.getColor(Res.color("thee_color_progress")), 2);
    }

    public static void apply(ImageView view, int color, int strokeDp) {
        if (view == null) return;
        // Converts dp to pixels with the display density: 2 dp at density 3.0 gives a 6 px stroke.
        float stroke = strokeDp * view.getResources().getDisplayMetrics().density;
        view.setImageDrawable(new ArcDrawable(color, stroke));
        // Pivoting at 0.5 of its own width and height spins the view about its centre, with no
        // drift.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(TURN_MS);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    public static void stop(ImageView view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    static class ArcDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float stroke;

        ArcDrawable(int color, float stroke) {
            this.stroke = stroke;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The stroke is centred on the path, so the oval is inset by half the stroke to keep
            // the ring inside the bounds. For example, a 6 px stroke on bounds 0..48 gives an oval
            // of 3..45.
            float half = stroke / 2;
            // Sweeps 270 degrees from the three o'clock position. The quarter gap left open is
            // what makes the turning visible; useCenter false keeps the arc open.
            canvas.drawArc(new RectF(b.left + half, b.top + half, b.right - half, b.bottom - half), 0, 270, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Most pixels outside the arc are transparent, so the drawable reports TRANSLUCENT.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
