/*
 * Draws a fixed 100 by 200 stroked rectangle as a guide on a graphic overlay, after mapping it
 * through the overlay's translateRect.
 */
package com.evnevel.activities.plateValidator.firebaseVision;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evnevel.activities.plateValidator.firebaseVision.common.GraphicOverlay;

/**
 * Graphic instance for rendering guide
 */
public class OcrGuide extends GraphicOverlay.Graphic {

    private int id;

    /**
     * Shared by all guides. It is created once with a 10 px stroke, but each constructor call
     * resets its color, so the latest color applies to every guide.
     */
    private static Paint rectPaint;


    OcrGuide(int colorToRender, GraphicOverlay overlay) {
        super(overlay);

        if (rectPaint == null) {
            rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(10.0f);
        }
        rectPaint.setColor(colorToRender);

        postInvalidate();
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(0, 0, 100, 200);
        canvas.drawRect(translateRect(rect), rectPaint);
    }

    /**
     * Returns false for every point, so hit-testing never selects the guide.
     */
    @Override
    public boolean contains(float x, float y) {
        return false;
    }
}
