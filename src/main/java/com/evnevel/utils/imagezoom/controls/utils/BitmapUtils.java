/*
 * Shrinks a bitmap to fit inside a target box, keeping its aspect ratio, and can also rotate it by
 * an angle. A bitmap that already fits is never enlarged. With no rotation it is returned as the
 * same object. Otherwise a new bitmap is made, either by scaling or through a scale-then-rotate
 * matrix.
 */
package com.evnevel.utils.imagezoom.controls.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    public static Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth,
                                      int newHeight) throws OutOfMemoryError {
        // Angle 0 means no rotation.
        return resizeBitmap(originalBitmap, newWidth, newHeight, 0);
    }


    public static Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth,
                                      int newHeight, int angle) throws OutOfMemoryError {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // For a quarter turn the box is swapped, so that after rotation the result fits the
        // requested width and height.
        if (angle == 90 || angle == 270) { // swap width and height
            int tmp = newWidth;
            newWidth = newHeight;
            newHeight = tmp;
        }
        boolean resize = false;
        if (width > newWidth || height > newHeight) {
            // Aspect ratio is kept, and the side that needs the smaller scale sets it. For example,
            // 4000x3000 into 1600x1600 gives 1600x1200, and into 1600x1000 gives 1333x1000.
            if ((float) newWidth / width <= (float) newHeight / height) {
                newHeight = (int) (height * ((float) newWidth / width));
            } else {
                newWidth = (int) (width * ((float) newHeight / height));
            }
            resize = true;
        } else {
            // Already fits: keep the original size
            newWidth = width;
            newHeight = height;
        }
        // Only when neither scaling nor rotation is needed is the input itself returned, so
        // callers cannot assume they got a separate copy.
        if (!resize && angle == 0) {
            return originalBitmap;
        }
        Bitmap newBitmap;
        if (angle == 0) {
            newBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth,
                    newHeight, true);
        } else {
            Matrix matrix = new Matrix();
            // The scale is applied before the rotation, so the box computed above is measured in
            // the unrotated orientation.
            matrix.postScale((float) newWidth / width, (float) newHeight
                    / height);
            matrix.postRotate(angle);
            newBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width,
                    height, matrix, true);
        }
        return newBitmap;
    }
}
