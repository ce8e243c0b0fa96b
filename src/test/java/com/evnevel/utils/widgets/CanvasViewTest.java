/*
 * Checks that CanvasView encodes its bitmap to text and rebuilds the same bitmap from that text,
 * and that an empty or cleared pad encodes to "". A pad gets its size only through laidOut, which
 * puts it in a FrameLayout and lays it out at 200 by 100. stroke draws a horizontal line from (20,
 * 50) to (180, 50) with a down, a move and an up event. pixels flattens a bitmap row by row so two
 * bitmaps can be compared whole.
 */
package com.evnevel.utils.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {

    private static final int WIDTH = 200;
    private static final int HEIGHT = 100;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the pad in a parent and gives it its size, as a screen's layout does.
     */
    private CanvasView laidOut(CanvasView pad) {
        FrameLayout parent = new FrameLayout(context);
        parent.addView(pad);
        // layout sets the bounds from 0, 0 to 200, 100 directly, with no measure pass.
        pad.layout(0, 0, WIDTH, HEIGHT);
        return pad;
    }

    private static void stroke(CanvasView pad) {
        long time = SystemClock.uptimeMillis();
        // All three events share the same down time, their event times step by 10 ms, and the last
        // argument is meta state 0.
        pad.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 180, 50, 0));
        pad.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 180, 50, 0));
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void anEmptyPadEncodesAsEmptyText() {
        assertEquals("", new CanvasView(context, "").encode());
        assertEquals("", new CanvasView(context, null).encode());
        // A pad that is laid out but never drawn on must still encode as "", not as a blank bitmap
        // of its size.
        assertEquals("", laidOut(new CanvasView(context, "")).encode());

        // Cleared after drawing, or after restoring a drawing.
        CanvasView pad = laidOut(new CanvasView(context, ""));
        stroke(pad);
        String encoded = pad.encode();
        assertFalse(encoded.isEmpty());
        pad.clear();
        assertEquals("", pad.encode());
        // The restored pad is cleared before it is laid out, so the later layout must not bring
        // the restored drawing back.
        CanvasView restored = new CanvasView(context, encoded);
        restored.clear();
        assertEquals("", laidOut(restored).encode());
    }

    @Test
    public void restoresWhatItEncoded() {
        CanvasView pad = laidOut(new CanvasView(context, ""));
        stroke(pad);
        // A mark at known places, whatever the graphics mode paints for the stroke.
        pad.getBitmap().setPixel(20, 50, Color.BLACK);
        pad.getBitmap().setPixel(199, 99, Color.RED);
        String encoded = pad.encode();
        assertFalse(encoded.isEmpty());

        // Before it has a size, the restored pad gives the same drawing back.
        CanvasView restored = new CanvasView(context, encoded);
        // This comparison comes before any layout, so the restored pad must already hold a bitmap
        // of the encoded size.
        assertArrayEquals(pixels(pad.getBitmap()), pixels(restored.getBitmap()));

        // At the same size, the drawing is the same, pixel for pixel.
        laidOut(restored);
        assertEquals(WIDTH, restored.getBitmap().getWidth());
        assertEquals(Color.BLACK, restored.getBitmap().getPixel(20, 50));
        assertEquals(Color.RED, restored.getBitmap().getPixel(199, 99));
        assertArrayEquals(pixels(pad.getBitmap()), pixels(restored.getBitmap()));
        // Encoding the restored pad and decoding it again must give the same pixels, so a drawing
        // can pass through encode and restore more than once.
        assertArrayEquals(pixels(pad.getBitmap()), pixels(new CanvasView(context, restored.encode()).getBitmap()));
    }
}
