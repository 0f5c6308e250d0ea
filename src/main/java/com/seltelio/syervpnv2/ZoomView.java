/*
 * Pinching sets scaleX and scaleY on the whole view through the detector's listener, which
 * multiplies a running scale by each gesture step; onTouchEvent hands touches to the image view
 * only while no pinch is in progress.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that pinching zooms in and out (1x to 4x); a tap still clicks.
 */
public class ZoomView extends AppCompatImageView {
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamped to the range 1 to 4: at 3.5, a step of 1.2 gives 4.2, which is kept at
                // 4.
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return detector.isInProgress() || super.onTouchEvent(event);
    }
}
