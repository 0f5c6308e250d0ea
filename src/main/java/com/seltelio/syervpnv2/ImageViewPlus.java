/*
 * Draws its image clipped to a circle centred in the view, whose diameter is the shorter side. The
 * path is rebuilt on every draw, so size changes are followed.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image shown in a circle (the round avatar of the menu).
 */
public class ImageViewPlus extends AppCompatImageView {
    private final Path circle = new Path();

    public ImageViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the circular clip from affecting anything drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
