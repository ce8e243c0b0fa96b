/*
 * Lets a WebView file input pick an image through the system chooser and returns the picked URI to
 * the page. Each entry point stores the callback type its WebView variant uses, then starts a
 * chooser from the hosting activity with Global.FILECHOOSER_RESULTCODE. The activity must pass its
 * result to onFileChooserResult. That method answers whichever callback is stored, checking the
 * single URI first, then the string array, then the URI array.
 */
package com.evnevel.utils.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

public class EfiWebChromeClient extends WebChromeClient {

    private EfiActivity activity;

    public EfiWebChromeClient(EfiActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true tells the WebView that the chooser is handled here and that filePathCallback
     * will be answered later.
     */
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        openFileChooserAux(null, null, filePathCallback);
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooserAux(uploadMsg, null, null);
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        openFileChooserAux(uploadMsg, null, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooserAux(uploadMsg, null, null);
    }

    /**
     * Both showFileChooser variants use the string-array callback and ignore their extra
     * arguments.
     */
    public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType,
                                boolean capture) {
        openFileChooserAux(null, uploadMsg, null);
    }

    public void showFileChooser(ValueCallback<String[]> uploadMsg,
                                WebChromeClient.FileChooserParams fileChooserParams) {
        openFileChooserAux(null, uploadMsg, null);
    }

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<String[]> mUploadMessageArray;
    private ValueCallback<Uri[]> mUploadMessageUriArray;

    public void openFileChooserAux(ValueCallback<Uri> uploadMsg,
                                   ValueCallback<String[]> uploadMsgArray, ValueCallback<Uri[]> uploadMsgUriArray) {
        // Setting all three at once drops the callbacks of any earlier request, so only the newest
        // request can be answered.
        mUploadMessage = uploadMsg;
        mUploadMessageArray = uploadMsgArray;
        mUploadMessageUriArray = uploadMsgUriArray;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The picker always asks for images, whatever accept types were requested.
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), Global.FILECHOOSER_RESULTCODE);
    }

    public void onFileChooserResult(int requestCode, int resultCode, Intent intent) {
        // The single-URI branch requires RESULT_OK, while the array branches take whatever data
        // the intent carries.
        if (mUploadMessage != null) {
            Uri result = null;
            // A cancelled or failed pick delivers null.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
        } else if (mUploadMessageArray != null) {
            String result = null;
            Uri mediaResult = null;
            if (intent != null) {
                result = intent.getDataString();
                mediaResult = intent.getData();
            }
            // When nothing was picked, this delivers null, which cancels the upload.
            mUploadMessageArray.onReceiveValue(result == null ? null : new String[] { result });
            mUploadMessageArray = null;
            if (result == null) {
                return;
            }
            // The bitmap is read only after the page has its answer, so an error here is printed
            // and does not change what was delivered.
            ContentResolver cr = activity.getContentResolver();
            try {
                MediaStore.Images.Media.getBitmap(cr, mediaResult);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mUploadMessageUriArray != null) {
            String result = null;
            Uri mediaResult = null;
            if (intent != null) {
                result = intent.getDataString();
                mediaResult = intent.getData();
            }
            // The callback is cleared after delivery, so a later result cannot answer this request
            // again. When nothing was picked, null is delivered, which cancels the upload.
            mUploadMessageUriArray.onReceiveValue(mediaResult == null ? null : new Uri[] { mediaResult });
            mUploadMessageUriArray = null;
            if (mediaResult == null) {
                return;
            }
            ContentResolver cr = activity.getContentResolver();
            try {
                // As in the string-array branch, a read error is only printed after delivery.
                MediaStore.Images.Media.getBitmap(cr, mediaResult);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
