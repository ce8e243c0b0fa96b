/*
 * Keeps the finger drawing in an offscreen bitmap the size of the view, and onDraw paints it over
 * the optional picture. The constructor only decodes a saved drawing. Once the view has a size,
 * onSizeChanged creates the bitmap and copies that drawing into it, and touches are refused until
 * then. The drawn flag tracks whether there is anything to save, and encode and getBitmap read the
 * bitmap back.
 */
package com.evnevel.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A pad to draw on with the finger: signatures, or the damage on a vehicle sketch. The drawing
 * alone (transparent where nothing was drawn, without the sketch) is what getBitmap gives and
 * what encode writes as Base64 PNG; an encoded drawing given to the constructor is shown again,
 * scaled to the pad.
 */
public class CanvasView extends View {

    private static final float STROKE_WIDTH_DP = 3f;
    private static final float MIN_HEIGHT_DP = 150f;

    /**
     * Optional picture under the drawing, stretched to the pad.
     */
    private Drawable image;
    /**
     * The encoded drawing, until the pad has a size and it is copied into bitmap.
     */
    private Bitmap restored;
    /**
     * This is created in onSizeChanged together with bitmapCanvas, and both stay null until the
     * view first gets a non-zero size.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint paint;
    private float lastX;
    private float lastY;
    /**
     * False for an empty pad: nothing restored or drawn since the last clear.
     */
    private boolean drawn = false;

    /**
     * A pad over the picture image, with border as the view's background.
     */
    public CanvasView(Context context, @DrawableRes int image, @DrawableRes int border, String encoded) {
        this(context, encoded);
        // The picture is never drawn into bitmap, so encode and getBitmap leave it out.
        this.image = context.getResources().getDrawable(image);
        setBackgroundResource(border);
    }

    /**
     * encoded is a drawing given by encode(), or "" or null for an empty pad.
     */
    public CanvasView(Context context, String encoded) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // At a density of 2, the stroke is 6 pixels wide.
        paint.setStrokeWidth(STROKE_WIDTH_DP * density);
        setMinimumHeight((int) (MIN_HEIGHT_DP * density));

        if (encoded != null && !encoded.equals("")) {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // Bytes that are not an image decode to null, which leaves drawn false and the pad
            // empty. Text that is not Base64 throws IllegalArgumentException.
            restored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            drawn = restored != null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the old bitmap and the restored drawing, because a bitmap cannot be 0
        // pixels wide.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The drawing so far (or the restored one) is kept, scaled to the new size.
        Bitmap previous = (bitmap != null) ? bitmap : restored;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        // After clear, drawn is false, so nothing is copied into the new bitmap.
        if (previous != null && drawn) {
            if (previous.getWidth() != w || previous.getHeight() != h) {
                // The drawing is stretched, not fitted: a 300x100 drawing on a 600x150 pad doubles
                // in width and grows by half in height.
                previous = Bitmap.createScaledBitmap(previous, w, h, true);
            }
            bitmapCanvas.drawBitmap(previous, 0, 0, null);
        }
        // Once the drawing is copied, the decoded one is no longer needed, and getBitmap then
        // returns bitmap.
        restored = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            image.setBounds(0, 0, getWidth(), getHeight());
            image.draw(canvas);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmapCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                // A tap with no move still leaves a round dot, because of the round cap.
                bitmapCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
            default:
                // ACTION_UP and the other actions end here without setting drawn or the last
                // point.
                return true;
        }
        lastX = x;
        lastY = y;
        drawn = true;
        invalidate();
        return true;
    }

    /**
     * Empties the pad, the restored drawing included.
     */
    public void clear() {
        drawn = false;
        restored = null;
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * The drawing as Base64 PNG, or "" when the pad is empty.
     */
    public String encode() {
        Bitmap drawing = getBitmap();
        // A fresh pad that has a size still has a bitmap, so drawn is what tells whether it is
        // empty.
        if (!drawn || drawing == null) {
            return "";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps the transparent background, and the quality value of 100 has no effect on PNG.
        drawing.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Base64.DEFAULT breaks lines every 76 characters, and the constructor's decode with the
        // same flag accepts them.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The drawing at the pad's size; before the pad has a size, the restored drawing (or null).
     */
    public Bitmap getBitmap() {
        return (bitmap != null) ? bitmap : restored;
    }
}
