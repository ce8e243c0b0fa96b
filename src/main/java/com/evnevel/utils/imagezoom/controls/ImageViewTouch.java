/*
 * Scales the whole ImageView with pinch gestures. Every touch goes to a ScaleGestureDetector,
 * whose listener updates one scale factor that is kept from one gesture to the next.
 */
package com.evnevel.utils.imagezoom.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a two-finger pinch, around the fingers, from its own size (1x) up
 * to MAX_SCALE.
 */
public class ImageViewTouch extends ImageView {

    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the gesture from its ACTION_DOWN, so the detector also receives
        // the moves of both fingers.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale is clamped to 1..MAX_SCALE: at 3.5, a factor of 1.5 gives 5.25, which is
            // kept at 4, and pinching in below 1 stays at 1.
            scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
            setPivotX(detector.getFocusX());
            setPivotY(detector.getFocusY());
            setScaleX(scale);
            setScaleY(scale);
            return true;
        }
    }
}
