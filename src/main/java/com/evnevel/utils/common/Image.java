/*
 * Encodes images and files as Base64 text and lists the image files saved for a service. toBase64
 * compresses a bitmap to full-quality JPEG, optionally after reduceBitmap caps its size.
 * pdfToBase64 streams a file's bytes through a Base64 encoder. Every service-listing method
 * delegates to getServiceImagesAux. That method picks a folder from the service id and an optional
 * prefix. Depending on the flag and date passed, it returns full paths, bare file names, or paths
 * filtered by modification time.
 */
package com.evnevel.utils.common;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Image {
    public static String toBase64(Bitmap bitmap){
        return toBase64(bitmap,false);
    }

    /**
     * Quality 100 is the highest JPEG setting, so only the optional reduction shrinks the data.
     * Base64.DEFAULT inserts line breaks into the encoded text.
     */
    public static String toBase64(Bitmap bitmap, boolean reduce){
        Bitmap bitmapToUse = (reduce) ? reduceBitmap(bitmap) : bitmap;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmapToUse.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * The width is checked first. A bitmap wider than 1154 becomes 1154 wide, with its height kept
     * in proportion, e.g. 2308x1000 becomes 1154x500. Only when the width fits is the height
     * capped, e.g. 1000x2308 becomes 500x1154. A bitmap within both limits is rescaled to its own
     * size.
     */
    private static Bitmap reduceBitmap(Bitmap bitmap){
        float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        float max = 1154f;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        if (bitmap.getWidth() > max) {
            width = max;
            height = max / ratio;
        } else if (bitmap.getHeight() > max) {
            height = max;
            width = ratio * max;
        }

        // The float-to-int casts truncate any fraction. The final false requests scaling without
        // bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);
    }

    public static List<String> getServiceImages(int serviceId){
        return getServiceImagesAux(serviceId,"", null, false);
    }

    public static List<String> getServiceImagePaths(int serviceId){
        return getServiceImagesAux(serviceId,"", null, true);
    }

    public static List<String> getServiceImages(int serviceId, Date date){
        return getServiceImagesAux(serviceId,"", date, false);
    }

    public static List<String> getCarsetServiceImagePaths(int serviceId, String carsetOrderId){
        // The prefix is "carset", the order id and an underscore, so order id 12 with service 5
        // reads the folder carset12_5.
        return getServiceImagesAux(serviceId,"carset"+carsetOrderId+"_", null, true);
    }

    public static List<String> getCarsetServiceImages(int serviceId, String carsetOrderId){
        return getServiceImagesAux(serviceId,"carset"+carsetOrderId+"_", null, false);
    }

    /**
     * Reads <external storage>/EvneVel/images/<prefix><serviceId>; a missing folder gives an
     * empty list.
     */
    private static List<String> getServiceImagesAux(int serviceId, String carsetPrefix, Date filterDate, boolean asPaths){
        File file;
        List<String> images = new ArrayList<>();

        File root = Environment.getExternalStorageDirectory();
        File directory = new File(root.toString() + "/EvneVel/images/" + carsetPrefix + serviceId);
        if(!directory.exists()) {
            return images;
        }else if(asPaths){
            File[] arr = directory.listFiles();
            for (int i = 0; i < arr.length; i++) {
                String name = arr[i].getName();
                // In path mode, only entries whose names contain an underscore are returned; other
                // files in the folder are left out.
                if(arr[i].exists() && name.contains("_")){
                    // asPaths: devuelve el path completo.
                    images.add(arr[i].getPath());
                }
            }
        }else if(filterDate == null){
            if(!directory.exists()){
                directory.mkdirs();
            }
            // With neither path mode nor a date, names are returned without their folder. The
            // other two branches return full paths.
            for (String fileName : directory.list()) {
                if(asPaths){
                    images.add(fileName);
                }else{
                    images.add(fileName);
                }
            }
        }else if(directory.exists()){
            // Reached only when asPaths is false and a date is given. Unlike the path branch, this
            // branch makes no underscore check on names.
            File[] arr = directory.listFiles();
            for (int i = 0; i < arr.length; i++) {
                file = arr[i];
                // Only files modified at or after the date are listed.
                if (file.lastModified() >= filterDate.getTime()) {
                    images.add(file.getPath());
                }
            }
        }
        return images;
    }


    /**
     * The buffer is sized to the file's length, so one read normally takes the whole file. The
     * loop still copies in chunks if a read returns less. A missing or unreadable file prints its
     * stack trace and returns an empty string.
     */
    public static String pdfToBase64(File urlOrFile) {
        try {
            InputStream inputStream = new FileInputStream(urlOrFile.getAbsolutePath());
            byte[] buffer = new byte[(int) urlOrFile.length()];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
            int len = 0;
            // An empty file gives an empty buffer, and reading into it gives 0, not -1.
            while ((len = inputStream.read(buffer)) > 0) {
                output64.write(buffer, 0, len);
            }
            // Closing the Base64 stream writes the last partial group and its padding. Reading the
            // text before this would cut off the end.
            output64.close();
            return output.toString();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
