/*
 * Shows the current service's pictures in a grid, opens a tapped picture in an outside viewer,
 * starts TakePictureActivity to shoot new ones, and uploads the listed files in the background.
 * Each resume reloads the path list into fileList through readPictures, showPictures and
 * getServiceImages. ImageAdapter, onItemClick and SendPicturesTask all read that shared list. The
 * upload runs on a worker thread in uploadImages, which advances the shared progress dialog and
 * sets picturesNotSent. onPostExecute reads that flag back on the UI thread to pick its toast.
 */
package com.evnevel.activities.pictures;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.PictureToSend;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PicturesActivity extends EfiActivity implements AdapterView.OnItemClickListener {
    /**
     * Rebuilt on every showPictures with a non-empty list, and set to null in onStop.
     */
    private ImageAdapter mAdapter;
    protected Button sendButton;
    protected ImageView takePhotoButton;
    protected TextView emptyTextView;
    protected ProgressBar picsProgressBar;
    protected GridView pictureGrid;
    /**
     * Null until showPictures first runs, then replaced on each resume. The adapter reads this
     * field directly, so its count always follows the current list.
     */
    protected List<String> fileList;
    protected ProgressDialog progressDialogSendPics;
    protected int progressCount;
    private SendPicturesTask sendPicturesTask;
    /**
     * Written by the worker thread in uploadImages and read in onPostExecute. It is reset to false
     * at the start of each upload.
     */
    private boolean picturesNotSent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the path that onItemClick stores before it opens the viewer.
        Global.instance.setPicturePath("");
        // Created up front; onPreExecute makes a new one only if this is null.
        progressDialogSendPics = new ProgressDialog(PicturesActivity.this);
        takePhotoButton = (ImageView) findViewById(R.id.btnTakePicture);
        sendButton = (Button) findViewById(R.id.btnSendPicture);
        emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        picsProgressBar = (ProgressBar) findViewById(R.id.picsProgressBar);
        pictureGrid = (GridView) findViewById(R.id.pictureGrid);
        pictureGrid.setOnItemClickListener(this);
        setBarTitle();
    }


    protected void setBarTitle() {
        checkServiceTitle();
    }


    @Override
    public void onResume() {

        super.onResume();
        // The list is reloaded on every resume, so files added while another activity was in front
        // show up.
        readPictures();
    }

    protected void readPictures() {
        showPictures();
    }

    protected void showPictures() {
        picsProgressBar.setVisibility(View.GONE);
        Global.instance.setPicturePath("");
        // A null list and an empty list both take the else branch.
        fileList = getServiceImages();
        if (fileList != null && !fileList.isEmpty()) {
            mAdapter = new ImageAdapter(this);
            pictureGrid.setAdapter(mAdapter);
            pictureGrid.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, while the grid uses GONE and gives
            // its space up.
            sendButton.setVisibility(View.INVISIBLE);
            emptyTextView.setVisibility(View.VISIBLE);
            pictureGrid.setVisibility(View.GONE);
        }
        takePhotoButton.setVisibility(View.VISIBLE);

        // For a manual carset service, Send stays visible even with no pictures. With an empty
        // list the upload loop does nothing, picturesNotSent stays false and the success toast
        // appears.
        if (Global.business().carsetService != null && Global.business().carsetService.isManualService())
        {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        try {
            // cancel(true) interrupts the worker. AsyncTask then skips onPostExecute, and an
            // interrupted Thread.sleep in uploadImages lands in its catch block.
            if (sendPicturesTask != null) {
                sendPicturesTask.cancel(true);
            }
            mAdapter = null;
            System.gc();
            super.onStop();
        } catch (Exception e) {
            Log.write(this.getThis(), e.toString());
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private final Context mContext;
        Bitmap bmp;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            try {
                // Existence is checked on every bind. For a missing file imageView stays null and
                // the fallback at the end is used.
                if (new File((String) getItem(position)).exists()) {
                    if (convertView == null) { // if it's not recycled, initialize some attributes
                        imageView = new ImageView(mContext);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The cell sizes are passed as raw pixel values.
                        if (Utils.getMinimunScreenWidth(PicturesActivity.this) < 480) {
                            imageView.setLayoutParams(new AbsListView.LayoutParams(75, 57));
                        } else {
                            imageView.setLayoutParams(new AbsListView.LayoutParams(200, 150));
                        }
                    } else {
                        // Recycled views are reused, and Glide's into call replaces whatever image
                        // they held.
                        imageView = (ImageView) convertView;
                    }

                    try {
                        Glide.with(PicturesActivity.this)
                                .load("file://" + getItem(position))
                                .into(imageView);
                    } catch (Exception e) {
                        Log.write(PicturesActivity.this.getThis(), e);
                    }
                }
                if (imageView == null) {
                    // A missing file or any exception calls the activity's onStop, which cancels a
                    // running upload and drops mAdapter.
                    PicturesActivity.this.onStop();
                }
            } catch (Exception e) {
                PicturesActivity.this.onStop();
            }
            if (imageView == null) {
                // When the file no longer exists, the recycled view is returned as is, or an empty
                // one when there is none.
                return convertView != null ? convertView : new ImageView(mContext);
            } else {
                return imageView;
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * All three share the activity's dialog and fields.
     */
    private class SendPicturesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (progressDialogSendPics == null) {
                progressDialogSendPics = new ProgressDialog(PicturesActivity.this);
            }
            progressDialogSendPics.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogSendPics.setMessage("Subiendo fotografías...");
            Log.write(PicturesActivity.this.getThis(), "PicturesActivity: SUBIENDO FOTOS");
            progressDialogSendPics.setCancelable(false);
            // Hidden while sending, as a sent file may take a new name; it is shown again after.
            pictureGrid.setVisibility(View.GONE);
            // With a null list the dialog is never shown. The isShowing check in onPostExecute
            // then fails, so no toast appears and the grid stays hidden.
            if (fileList != null) {
                // Every file advances progress by one, skipped files included. For example, with 3
                // files of which one has no database row, progress still goes 1, 2, 3.
                progressDialogSendPics.setMax(fileList.size());
                progressDialogSendPics.setProgress(0);
                progressDialogSendPics.show();
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            uploadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The result is reported only while the dialog is still showing.
                if (progressDialogSendPics != null && progressDialogSendPics.isShowing()) {
                    progressDialogSendPics.dismiss();
                    pictureGrid.setVisibility(View.VISIBLE);
                    if (picturesNotSent) {
                        Toast.makeText(PicturesActivity.this, "Hubo un error en el servidor. Inténtelo más tarde.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PicturesActivity.this, "Fotos enviadas correctamente.", Toast.LENGTH_LONG).show();
                        Log.write(PicturesActivity.this.getThis(), "PicturesActivity: FOTOS ENVIADAS CORRECTAMENTE");
                    }
                }
            } catch (Exception e) {
                Log.write(PicturesActivity.this.getThis(), "PicturesActivity: ERROR ENVIANDO FOTOS");
                if (progressDialogSendPics != null) {
                    progressDialogSendPics.dismiss();
                }
                if (pictureGrid != null) {
                    pictureGrid.setVisibility(View.VISIBLE);
                }
                Log.write(PicturesActivity.this.getThis(), e);
                PicturesActivity.this.onClickReturn();
            }
        }
    }

    public void onClickSend(View v) {
        // With no connection, no task is created.
        if (!Global.business().isConnected()) {
            Utils.showMessage(this, "No tiene conexión a internet.", "EvneVel");
            Log.write(PicturesActivity.this.getThis(), "PicturesActivity: No hay conexión a internet");
        } else {
            Log.write(PicturesActivity.this.getThis(), "PicturesActivity: CLICK ENVIAR FOTOS");
            // A new task is made on each click, because an AsyncTask instance can be executed only
            // once.
            sendPicturesTask = new SendPicturesTask();
            sendPicturesTask.execute();
        }
    }

    /**
     * Called from doInBackground, so it must stay off the UI thread.
     */
    @WorkerThread
    protected void uploadImages() {
        uploadImages(fileList);
    }

    /**
     * Reads the list it is given, not the field, which is still null until the pictures are
     * shown. A file is uploaded only if localDB has a row for its path. The first such row is
     * deleted only when uploadImage returns a URL; it answers "" when the upload fails.
     * Otherwise the row stays, the file is sent again next time and picturesNotSent is set.
     */
    private void uploadImages(List<String> fileList) {
        int increase = 0;
        // The flag is reset before the null check, so a null list counts as success.
        picturesNotSent = false;
        if (fileList == null)
            return;
        for (String fileName : fileList) {
            try {
                try {
                    List<PictureToSend> pictureToSend = Global.business().localDB.picturesToSend.select("path", fileName);
                    if (pictureToSend == null || pictureToSend.isEmpty()) {
                        continue;
                    }
                    String pictureUrl = Global.ws().uploadImage(fileName);
                    if (pictureUrl != null && !pictureUrl.isEmpty()) {
                        pictureToSend.get(0).delete();
                    } else {
                        picturesNotSent = true;
                    }
                    // The pause follows every attempted upload, failed or not. Skipped files
                    // continue before reaching it.
                    Thread.sleep(EfiConfig.TIEMPO_ESPERA_SUBIDA_FOTOS);
                } catch (Exception e) {
                    picturesNotSent = true;
                    e.printStackTrace();
                    Log.write(PicturesActivity.this.getThis(), "PicturesActivity: ERROR ENVIANDO FOTOS (2)");
                }
            } finally {
                // The finally block also runs on continue, so skipped files still move the bar.
                increase += 1;
                if (progressDialogSendPics != null && progressDialogSendPics.isShowing()) {
                    progressDialogSendPics.setProgress(increase);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If a dialog is still attached when the activity is destroyed, Android reports a leaked
        // window.
        if (progressDialogSendPics != null && progressDialogSendPics.isShowing()) {
            progressDialogSendPics.dismiss();
        }
    }

    protected List<String> getServiceImages() {
        // Requires currentService to be set; its id selects which paths Image returns.
        return Image.getServiceImagePaths(Global.business().currentService.id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes fileList, the same list the adapter is built on.
        Global.instance.setPicturePath(fileList.get(position));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Reads back the path that was just stored in Global.
        intent.setDataAndType(Uri.parse("file://" + Global.getPicturePath()), "image/*");
        startActivity(intent);
    }

    public void onClickTakePicture(View view) {
        // Aquí comprobamos si tenemos permiso para usar la
        // la cámara.
        if (ContextCompat.checkSelfPermission(PicturesActivity.this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Si no hay permisos, se solicita al usuario mediante
            // una ventana emergente y el resultado de
            // la respuesta se envia al método onRequestPermissionResult()
            ActivityCompat.requestPermissions(PicturesActivity.this,
                    new String[]{android.Manifest.permission.CAMERA}, 50);
        } else {
            startTakePictureActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The actual permission is checked again rather than grantResults, and the request code is
        // ignored. A denial therefore does nothing.
        if (ContextCompat.checkSelfPermission(PicturesActivity.this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startTakePictureActivity();
        }
    }

    protected void startTakePictureActivity() {
        Intent intent = new Intent(PicturesActivity.this, TakePictureActivity.class);
        Bundle b = new Bundle();
        // TakePictureActivity reads this bundle in onCreate and needs the extras to be present.
        // The flag comes from isCarset, which can be overridden.
        b.putBoolean("carset", this.isCarset());
        intent.putExtras(b);
        startActivity(intent);
    }

    protected boolean isCarset() { return false; }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_pictures;
    }
}
