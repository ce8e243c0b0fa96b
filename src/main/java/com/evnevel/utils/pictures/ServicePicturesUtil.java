/*
 * Entry points for saving camera photos and choosing a capture size. Both runSavePhotoTask
 * overloads start a SavePhotoTask and return at once. addToGallery asks the media scanner to index
 * a saved file. getOptimalPictureSize picks the widest camera size within a width cap.
 */
package com.evnevel.utils.pictures;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class ServicePicturesUtil {

    /**
     * Widest picture size that getOptimalPictureSize may pick.
     */
    private static final int MAX_PICTURE_WIDTH = 1580;

    /**
     * Guarda la foto en el almacenamiento externo en el path
     * /EvneVel/images/ServicioId/ServicioId_NumFoto.jpg
     */
    public static void runSavePhotoTask(Activity activity, byte[] data) {
        // A plain service save: there is no photo cap, carset mode is off, and the carset
        // arguments are never read.
        new SavePhotoTask(activity, data, false, false, -1, "", -1).execute();
    }

    /**
     * Guarda la foto en el almacenamiento externo bajo /EvneVel/images/
     */
    public static void runSavePhotoTask(Activity activity, byte[] data, boolean photoLimit,
                                        boolean isCarset, int carsetId, String carsetHitoStatus, int carsetHitoId) {
        new SavePhotoTask(activity, data, photoLimit, isCarset, carsetId, carsetHitoStatus,
                carsetHitoId).execute();
    }

    public static void addToGallery(final Context context, File pictureFile) {
        // Scanning is asynchronous, and the listener only logs the path and the resulting content
        // URI.
        MediaScannerConnection.scanFile(context, new String[] { pictureFile.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    public static Camera.Size getOptimalPictureSize(Camera.Parameters camParameters) {
        Camera.Size optimalSize = null;
        // Keeps the widest supported size that is at most 1580 wide. For example, from widths
        // 4000, 1600 and 1280 it picks 1280. The result is null when every size is wider, and
        // among equal widths the first one listed wins.
        for (Camera.Size cur_size : camParameters.getSupportedPictureSizes()) {
            // Buscar el tamaño más grande
            if (cur_size.width <= MAX_PICTURE_WIDTH) {
                if (optimalSize == null || cur_size.width > optimalSize.width) {
                    optimalSize = cur_size;
                }
            }
        }
        return optimalSize;
    }
}
