/*
 * Writes camera JPEG bytes to external storage on a background thread, in one of two folder
 * layouts. doInBackground uses savePhotoCarset for a carset service that is not manual, and
 * savePhoto otherwise. Each method creates its folder, checks a per-folder photo cap, picks the
 * next free file number and writes the bytes. savePhoto also stores a PictureToSend record and
 * asks the media scanner to index the file, then returns the path. savePhotoCarset stores a
 * CarsetPicture record and returns null. onPostExecute then hands the result to the business layer
 * for sending in non-carset mode when its collaborator check passes.
 */
package com.evnevel.utils.pictures;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.business.PictureToSend;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.utils.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SavePhotoTask extends AsyncTask<String, String, String> {

    /**
     * Cap on entries in a service folder, checked only when photoLimit is set.
     */
    private static final int MAX_FOTOS_SERVICIO = 10;
    /**
     * Cap on entries in a carset folder, checked on every carset save.
     */
    private static final int MAX_FOTOS_CARSET = 20;
    private Activity activity;
    private byte[] data;
    private boolean photoLimit;
    private boolean isCarset;
    private int carsetId;
    /**
     * Becomes part of the carset folder name and is stored with each carset picture record.
     */
    private String carsetHitoStatus;
    private int carsetHitoId;

    public SavePhotoTask(Activity activity, byte[] data, boolean photoLimit,
                         boolean isCarset, int carsetId, String carsetHitoStatus,
                         int carsetHitoId) {
        this.activity = activity;
        this.data = data;
        this.photoLimit = photoLimit;
        this.isCarset = isCarset;

        this.carsetId = carsetId;
        this.carsetHitoStatus = carsetHitoStatus;
        this.carsetHitoId = carsetHitoId;
    }

    @Override
    protected String doInBackground(String... params) {
        // Without a business object or any active service there is nowhere to file the photo, so
        // nothing is written and the result is null.
        if (Global.business() == null)
            return null;
        if (Global.business().currentService == null && Global.business().carsetService == null)
            return null;
        String imagesPath = Environment.getExternalStorageDirectory().toString()
                + "/EvneVel/images/";
        // A manual carset service falls through to savePhoto, which files it under the carset
        // service id like an ordinary service.
        if (isCarset && Global.business().carsetService != null
                && !Global.business().carsetService.isManualService()) {
            return savePhotoCarset(imagesPath, data);
        } else {
            return savePhoto(imagesPath, data);
        }
    }

    /**
     * Runs on the UI thread after doInBackground. The result is the saved path, or null when
     * nothing was saved.
     */
    public void onPostExecute(String result) {
        if (!isCarset && Global.business().isColaboradorTecofisa())
            Global.business().sendPictureToTecofisa(activity, result);
    }

    private String savePhoto(String imagesPath, byte[] data) {
        int serviceId;
        // The folder is named after a service id: the current service outside carset mode, the
        // carset service when it is manual, and -1 otherwise.
        if (!isCarset && Global.business().currentService != null)
            serviceId = Global.business().currentService.id;
        else if (isCarset && Global.business().carsetService != null
                && Global.business().carsetService.isManualService())
            serviceId = Global.business().carsetService.id;
        else
            serviceId = -1;
        String dirString = imagesPath + serviceId;
        File dir = new File(dirString);
        if (!dir.exists())
            dir.mkdirs();
        // The cap counts every entry in the folder, whatever its name.
        int numFotos = 0;
        if (dir.list() != null)
            numFotos = dir.list().length;
        // Limitación de fotos por servicio.
        if (photoLimit && numFotos >= MAX_FOTOS_SERVICIO) {
            showMaxFotoError();
            return null;
        }
        /**
         * CALCULAR FOTOS POR IDSERVICIO_NUM.JPG
         **/
        if (dir.list() != null)
            for (String fName : dir.list()) {
                if (fName.contains("_")) {
                    int index = Integer
                            .parseInt(fName.substring(fName.indexOf("_") + 1, fName.indexOf(".")));
                    if (index > numFotos)
                        numFotos = index;
                }
            }
        int photoIndex = numFotos + 1;
        String filePath = dirString + "/" + serviceId + "_" + photoIndex + ".jpg";
        File pictureFile = new File(filePath);
        Log.write(activity, "GUARDANDO FOTO: " + filePath);
        // The record and the gallery scan happen only after the bytes are written. Any failure
        // before that point returns null and stores no record.
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile.getPath());
            fos.write(data);
            fos.close();
            new PictureToSend(serviceId, filePath).save();
            ServicePicturesUtil.addToGallery(activity.getApplicationContext(), pictureFile);
            return filePath;
        } catch (IOException e) {
            Log.write(activity, "PictureDemo Exception in photoCallback " + e.toString());
            Log.write(activity, "ERROR guardando foto: " + e.toString());
        } catch (Exception e) {
            Log.write(activity, "Error savePhoto: " + e.toString());
        }
        return null;
    }

    /**
     * The folder joins carsetHitoStatus and the carset service id, so each status of a service
     * gets its own folder and its own cap. Only the first byte array is written.
     */
    private String savePhotoCarset(String imagesPath, byte[]... datas) {
        int id = Global.business().carsetService.id;
        String dirString = imagesPath + "carset" + carsetHitoStatus + "_" + id;
        File dir = new File(dirString);
        if (!dir.exists())
            dir.mkdirs();
        int numFotos = 0;
        if (dir.list() != null) {
            numFotos = dir.list().length;
        }
        // At the cap the user sees a toast and nothing is saved. The result is null either way.
        if (numFotos >= MAX_FOTOS_CARSET)
            showMaxFotoError();
        else {
            // The index is count + 1, moved past any name already taken (a deleted photo leaves a
            // gap in the count), so no photo is overwritten.
            int photoIndex = numFotos + 1;
            while (new File(dirString + "/" + id + "_" + photoIndex + ".jpg").exists())
                photoIndex++;
            String filePath = dirString + "/" + id + "_" + photoIndex + ".jpg";
            File pictureFile = new File(filePath);
            Log.write(activity, "GUARDANDO FOTO: " + filePath);
            // The new record id is one above the highest id in the pending carset picture table.
            int cpid = this.getLastCarsetPictureId() + 1;
            CarsetPicture pic = new CarsetPicture(cpid, id, carsetHitoId, carsetHitoStatus,
                    filePath);
            // The record is saved before the file is written, and a failure of either is only
            // logged. A record can therefore exist without its file, or a file without its record.
            try {
                pic.save();
            } catch (Exception e) {
                Log.write(activity.getApplicationContext(), "Error guardando carset pic en bd: "
                        + e.toString());
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile.getPath());
                fos.write(datas[0]);
                fos.close();
            } catch (IOException e) {
                Log.write(activity, "PictureDemo Exception in photoCallback: " + e.toString());
                Log.write(activity, "ERROR guardando foto: " + e.toString());
            }
        }
        return null;
    }

    private int getLastCarsetPictureId() {
        int ret = 0;
        List<CarsetPicture> pics = new ArrayList<CarsetPicture>();
        // If the query throws, the empty list stays and the method returns 0, making the next id
        // 1.
        try {
            pics = Global.business().localDB.pendientCarsetPictures.selectAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (CarsetPicture pic : pics) {
            if (pic.id > ret)
                ret = pic.id;
        }
        return ret;
    }

    private void showMaxFotoError() {
        // The task runs off the UI thread, so the toast is posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Número máximo de fotos por servicio", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
}
