/*
 * Adapts the generic picture screen to carset services, where photos belong to one milestone of
 * the service history chosen by the carsetStatus extra. setBarTitle reads the intent extras.
 * readPictures fetches the history in GetCarsetHistoricTask, keeps the entry whose name equals
 * hitoStatus in hito, and then calls showPictures. uploadImages sends each local file that the
 * milestone does not already list through sendCarsetImage. That method encodes the file, posts it,
 * drops its pending database record and renames the file to the server's name. Manual services
 * mostly defer to the base class.
 */
package com.evnevel.activities.eficarset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.pictures.PicturesActivity;
import com.evnevel.activities.pictures.TakePictureActivity;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.business.eficarset.Hito;
import com.evnevel.business.eficarset.OrderHistoryFile;
import com.evnevel.business.eficarset.SendImageResponse;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import java.io.File;
import java.util.List;

public class CarsetPicturesActivity extends PicturesActivity {

    /**
     * Stays null until the history task finds a matching milestone. While null, the send button is
     * hidden and the camera receives id -1.
     */
    private Hito hito;
    private int idService;
    /**
     * Comes from the carsetStatus extra and is read only for non-manual services. It picks the
     * milestone, the title and the local image paths.
     */
    private String hitoStatus;

    @Override
    protected void setBarTitle() {
        try {
            // A null service counts as not manual.
            boolean manualService = (Global.business().carsetService != null) ? Global.business().carsetService.isManualService() : false;
            // -1 when the intent carries no carsetId.
            idService = getIntent().getIntExtra("carsetId", -1);
            if (!manualService) {
                hitoStatus = getIntent().getStringExtra("carsetStatus");

                String titulo = "Fotos";
                // A missing carsetStatus extra leaves hitoStatus null. The exception this raises
                // is caught below and logged, and the title stays unset.
                if (hitoStatus.equals("START")) {
                    titulo = "Fotos de recogida";
                } else if (hitoStatus.equals("END")) {
                    titulo = "Fotos de entrega";
                }

                getSupportActionBar().setTitle(titulo);
                getSupportActionBar().setSubtitle("Expediente " + Global.business().carsetService.number);
            } else {
                // A manual service always gets the send button, whatever the milestone.
                sendButton.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle("Expediente " + Global.business().carsetService.number);
            }
        }
        catch (Exception e) {
            Log.write(this, "OnResume get Extra INTENT_CARSET_STATUS: " + e.toString());
        }
    }

    @Override
    protected void readPictures() {
        picsProgressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        pictureGrid.setVisibility(View.GONE);
        // The grid stays hidden until the task has looked for the milestone matching hitoStatus. If
        // the history cannot be parsed, the pictures are shown without a milestone.
        new GetCarsetHistoricTask().execute();
    }

    @Override
    protected void showPictures() {
        super.showPictures();

        if (hito == null) {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout. A manual
            // service is shown the button again just below.
            sendButton.setVisibility(View.INVISIBLE);
        }

        if (Global.business().carsetService != null && Global.business().carsetService.isManualService()) {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void uploadImages() {
        if (Global.business().carsetService.isManualService()) {
            super.uploadImages();
        } else {
            // updateImageProgress raises this count once for each file actually sent.
            progressCount = 0;
            try {
                // upload carset pictures
                enviarFotosHito(hito, fileList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogSendPics.dismiss();
                        // The sent photos now have the server's names, so the grid is built again.
                        showPictures();
                        Toast.makeText(CarsetPicturesActivity.this, "Fotos enviadas correctamente.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.write(getThis(), e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is hidden only when it exists and is showing, since the
                        // failure may come before it appears.
                        if (progressDialogSendPics != null && progressDialogSendPics.isShowing())
                            progressDialogSendPics.hide();
                        showPictures();
                        Toast.makeText(CarsetPicturesActivity.this, "Hubo un error en el servidor. Inténtelo más tarde.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private boolean enviarFotosHito(Hito hito, List<String> fileList) throws Exception {

        // With no milestone or no file list, nothing is sent and true is still returned, so
        // uploadImages goes down its success path.
        if (hito != null && fileList != null) {
            Log.write(getThis(), "EFI-CARSET: enviando "+fileList.size()+" fotos ("+hito.name+")");
            for (String fPath : fileList) {
                File file = new File(fPath);
                // A file counts as uploaded when its name appears inside any server file name for
                // this milestone.
                if (!isImageOnServer(file.getName(),hito)) {
                    sendCarsetImage(this, file, fPath, Global.business().carsetService.id, hito.id_historico);
                    updateImageProgress();
                }
            }
            Log.write(getThis(), "EFI-CARSET: fin envio fotos ("+hito.name+")");
        }

        return true;
    }

    private void updateImageProgress(){
        // The counter advances only while the dialog is showing.
        if ((progressDialogSendPics != null) && (progressDialogSendPics.isShowing())) {
            progressCount++;
            progressDialogSendPics.setProgress(progressCount);
        }
    }

    private boolean isImageOnServer(String fileName, Hito hito) {
        try {
            boolean isImage = false;
            // Substring match, so a local 123.jpg matches a server name such as dir/123.jpg. A
            // null image list throws, is caught and returns false, so every file is sent.
            for (OrderHistoryFile img : hito.imagenes) {
                if (img.fileName!=null && img.fileName.contains(fileName)) {
                    isImage = true;
                } else {
                    isImage = false;
                }
                if(isImage) {
                    break;
                }
            }
            return isImage;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the image to the server and returns the server response; a failed send is thrown
     */
    public static String sendCarsetImage(Context activity, File file, String path, int idCarset, int hitoId) throws Exception {
        String url = "";
        try {

            // gets resource image as bitmap
            if (file.exists()){
                BitmapFactory.Options btfOpt = new BitmapFactory.Options();
                // A sample size of 1 decodes the image at full resolution.
                btfOpt.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeFile(path, btfOpt);

                String encodedImage = Image.toBase64(bitmap, false);
                url = Global.ws().sendCarsetServicePicture(idCarset, hitoId, encodedImage, "jpg");
                // A null or empty reply (the server failed or could not be reached) becomes an
                // exception that the outer catch logs and passes on, leaving the pending record and
                // the file untouched.
                if (url == null || url.isEmpty()) {
                    throw new Exception("sin respuesta del servidor");
                }
                if (!url.isEmpty()) {
                    // check if picture is on db and delete it
                    List<CarsetPicture> dbPics = Global.business().localDB.pendientCarsetPictures.select("path", path);
                    if (dbPics != null && dbPics.size() > 0) {
                        dbPics.get(0).delete();
                    }
                }
                if (url !=null && !url.isEmpty()) {
                    // The reply is JSON, and its fileName gives the new local name.
                    SendImageResponse response = (SendImageResponse) Json.deserialize(url, SendImageResponse.class);
                    renameCarsetLocalImageFile(file, response.fileName);
                }

                // liberates resources
                if(bitmap!=null){
                    // A failure while recycling is only logged, so it never fails the send.
                    try{
                        bitmap.recycle();
                        System.gc();
                    }catch(Exception ex){
                        // error recycling bitmap
                        Log.write(activity, "EFI-CARSET: error liberando recursos (bitmap) " + ex.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.write(activity, "EFI-CARSET: error enviando foto " + e.toString());
            throw e;
        }
        // This is the raw JSON reply, or the empty string when the file does not exist.
        return url;
    }

    public static void renameCarsetLocalImageFile(File file, String serverFileName) {
        String parentPath = file.getParent();
        // Only the last segment of the server name is kept. For example, a/b/x.jpg for a file in
        // /d gives /d/x.jpg. The boolean result of renameTo is not checked.
        String[] arrayName = serverFileName.split(File.separator);
        serverFileName = arrayName[arrayName.length - 1];
        String newPath = parentPath + File.separator + serverFileName;
        File other = new File(newPath);
        file.renameTo(other);
    }

    @Override
    protected List<String> getServiceImages() {
        // Manual services list every image of the service. Otherwise only images for hitoStatus
        // are listed. Either way the result is stored in fileList, which uploadImages sends.
        if (Global.business().carsetService != null && Global.business().carsetService.isManualService()) {
            fileList = Image.getServiceImagePaths(Global.business().carsetService.id);
        } else {
            fileList = Image.getCarsetServiceImagePaths(Global.business().carsetService.id, hitoStatus);
        }

        return fileList;
    }

    @Override
    protected void startTakePictureActivity() {
        Intent intent = new Intent(this, TakePictureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("carsetId", idService);
        bundle.putBoolean("carset", true);
        bundle.putString("carsetHitoStatus", hitoStatus);
        if (hito != null) {
            bundle.putInt("carsetHitoId", hito.id_historico);
        } else {
            // -1 tells the camera screen that no milestone was found.
            bundle.putInt("carsetHitoId", -1);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected boolean isCarset() {
        return true;
    }

    private class GetCarsetHistoricTask extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... strings) {
            // The blocking web service call runs here, off the UI thread.
            return Global.ws().getServiceCarsetHistoric(Global.business().carsetService.id);
        }

        @Override
        protected void onPostExecute(String result){

            Hito[] historic = (Hito[]) Json.deserialize(result, Hito[].class);
            if (historic == null){
                showPictures();
                return;
            }
            // The first entry whose name equals hitoStatus is taken. With no match, hito keeps
            // whatever value it already had.
            for (Hito item : historic) {
                if (item.name.equals(hitoStatus)) {
                    hito = item;
                    break;
                }
            }

            showPictures();
        }
    }
}
