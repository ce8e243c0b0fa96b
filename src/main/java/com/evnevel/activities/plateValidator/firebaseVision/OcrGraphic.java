/*
 * Draws a stroked frame on a graphic overlay in a color and opacity chosen at construction. The
 * frame spans the overlay width between equal side margins and runs from 78 dp to 176 dp down,
 * with each edge offset by the overlay's own left and top.
 */
package com.evnevel.activities.plateValidator.firebaseVision;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.evnevel.activities.plateValidator.firebaseVision.common.GraphicOverlay;

/**
 * Graphic instance for rendering a colored frame rectangle within an associated graphic
 * overlay view.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    private int id;
    private GraphicOverlay overlay;
    private Context context;

    /**
     * Static, so every OcrGraphic draws with the Paint made by the most recent constructor call.
     */
    private static Paint rectPaint;

    private boolean portrait;

    public OcrGraphic(Context ctx, int color, float transparency, GraphicOverlay overlay, boolean portrait) {
        super(overlay);

        context = ctx;

        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(12.0f);
        rectPaint.setColor(color);
        // Maps opacity 0..1 to alpha 0..255 by truncation: 1f gives 255, and 0.3f gives 76 (76.65
        // truncated).
        rectPaint.setAlpha((int)(transparency * 255.5f));

        postInvalidate();

        this.overlay = overlay;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Draws the frame rectangle on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {

        RectF rect;

        float left = dpToPx(78) - overlay.getLeft();
        float top = dpToPx(78) - overlay.getTop();
        // Mirrors the left margin, so the frame is centred horizontally.
        float right = overlay.getWidth() - left ;
        float bottom = dpToPx(176) - overlay.getTop();

        rect = new RectF(left, top, right, bottom);

        canvas.drawRect(rect, rectPaint);
    }

    /**
     * Converts dp to pixels with the display metrics; at density 2, 78 dp becomes 156 px.
     */
    private float dpToPx(float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns false for every point, so hit-testing never selects this frame.
     */
    @Override
    public boolean contains(float x, float y) {
        return false;
    }
}
