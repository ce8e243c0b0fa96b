/*
 * Uploads a zipped log file to a fixed Firebase Storage bucket under a per-day folder, tagging it
 * with version text as custom metadata. The upload is asynchronous: uploadFiles returns at once.
 * The local file is deleted only from the success callback, so after a failed upload it stays on
 * disk.
 */
package com.evnevel.comunication.firebase;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evnevel.utils.EfiFileProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudStorage {

  private static final String ROOT_FOLDER = "EfiV1Logs";
  private static final String FB_STORAGE_PROJECT_URL = "gs://logs-bucket.example";
  private FirebaseStorage fbStorage;

  public CloudStorage() {
    fbStorage = FirebaseStorage.getInstance(FB_STORAGE_PROJECT_URL);
  }

  public void uploadFiles(Context context, String idAsistencia, File file, String versionInfo) {
    String todayStr = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    // Example: id "123" gives EfiV1Logs/<device's current date as dd-MM-yyyy>/123.zip, so a second
    // upload for the same id on the same day targets the same object.
    uploadFile(context, ROOT_FOLDER + "/" + todayStr + "/" + idAsistencia + ".zip", file, versionInfo);
  }

  private void uploadFile(Context context, String path, File file, String versionInfo) {
    StorageReference storage = fbStorage.getReference().child(path);
    StorageMetadata metadata = new StorageMetadata.Builder().setCustomMetadata("INFO", versionInfo).build();
    Uri fileUri = null;
    try {
      // A content URI from the app's file provider is tried first; if that throws, a plain file
      // URI is used instead.
      fileUri = EfiFileProvider.getUriForFile(context, "com.evnevel.utils.EfiFileProvider", file);
    } catch (Exception e) {
      Log.d("asdf", e.toString());
      fileUri = Uri.fromFile(file);
    }

    UploadTask uploadTask = storage.putFile(fileUri, metadata);

    // Register observers to listen for when the upload is done or if it fails
    uploadTask.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception exception) {
        Log.d("Error", "subiendo a firebase");
      }
    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
      @Override
      public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        Log.d("OK", "subiendo a fb: " + taskSnapshot.getMetadata().toString());
        file.delete();
      }
    });
  }
}
