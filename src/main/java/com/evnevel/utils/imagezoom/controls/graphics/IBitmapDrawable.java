/*
 * Contract for objects that expose a Bitmap through getBitmap.
 */
package com.evnevel.utils.imagezoom.controls.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {

    public Bitmap getBitmap();

}
