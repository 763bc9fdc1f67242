/*
 * Paints its text with a horizontal linear gradient from the primary colour to the accent colour.
 * The shader is rebuilt on each size change, so the gradient always spans the current width.
 */
package com.mivaria.operate.support.component;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A text view whose text runs from the primary colour to the accent colour, left to right.
 */
public class GradientTextView extends TextView {

    public GradientTextView(Context context) {
        super(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width would put the gradient's start and end at the same point, so the shader
        // waits until the view has width. CLAMP holds the end colours past the edges.
        if (w > 0) {
            getPaint().setShader(new LinearGradient(0, 0, w, 0,
                    Res.getColor(Res.color("thee_color_primary")), Res.getColor(Res.color("thee_color_accent")),
                    Shader.TileMode.CLAMP));
        }
    }
}
