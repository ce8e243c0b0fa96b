/*
 * Lets a detector thread add and clear graphics while the UI thread draws them. One lock guards
 * the shared list, and each change requests a redraw, which ends in onDraw drawing every graphic
 * in insertion order.
 */
package com.evnevel.activities.plateValidator.firebaseVision.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws a set of graphics over the camera preview. Graphics are added and cleared
 * from any thread; each change redraws the view.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Held by add, clear and onDraw, so the list is never changed while it is being drawn.
     */
    private final Object lock = new Object();
    private List<T> graphics = new ArrayList<T>();

    /**
     * Something drawn on the overlay. Subclasses draw in view coordinates; translateRect maps a
     * rectangle of the preview to them.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean contains(float x, float y);

        /**
         * The preview is shown at the overlay's size, so its coordinates are the view's.
         */
        public RectF translateRect(RectF rect) {
            // Returns a copy, so callers may change it without touching the source rectangle.
            return new RectF(rect);
        }

        /**
         * A redraw request from any graphic invalidates the whole overlay.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // Called outside the lock, and valid from a non-UI thread; it only schedules onDraw.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
