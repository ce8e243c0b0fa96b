/*
 * Runs a full-screen camera that previews the first openable back camera on a SurfaceView and
 * hands each shot to ServicePicturesUtil.runSavePhotoTask. The camera is opened in onResume and
 * released in onPause. initPreview applies the parameters once per opened camera, reached from
 * startCamera when the surface is already valid or from surfaceChanged. startPreview runs only
 * after that setup. inPreview and cameraConfigured are the shared state: capture, flash and the
 * picture callback check or reset inPreview, and onPause clears both. The carset extras read in
 * onCreate go along with each saved photo.
 */
package com.evnevel.activities.pictures;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;
import com.evnevel.utils.pictures.ServicePicturesUtil;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class TakePictureActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    /**
     * True while the preview runs. takePicture stops the preview, so capture clears this flag and
     * photoCallback sets it again.
     */
    private boolean inPreview = false;
    /**
     * Set once parameters have been applied to the camera that is currently open, and reset in
     * onPause so a reopened camera gets configured again.
     */
    private boolean cameraConfigured = false;
    /**
     * Starts true to match FLASH_MODE_ON, which initPreview sets.
     */
    private boolean flashActivated = true; //Para luego poner la luz activada de entrada
    /**
     * Index of the back camera opened in the loop; setCameraRotation reads it. It keeps its old
     * value, initially 0, when the fallback Camera.open() is used instead.
     */
    private int requestedCameraId;
    private SeekBar seekBarZoom;
    private boolean isCarset;
    /**
     * Filled only for a non-manual carset service; otherwise the defaults, 0 and null, are passed
     * to runSavePhotoTask.
     */
    private int carsetId, carsetHitoId;
    private String carsetHitoStatus;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.instance.obtainSvcAc = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.takepicture);
        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        seekBarZoom = (SeekBar) findViewById(R.id.seekBar1);
        seekBarZoom.setOnSeekBarChangeListener(this);
        // Recoger extras:
        isCarset = getIntent().getExtras().getBoolean("carset");
        boolean isCarsetHito = isCarset && (Global.business().carsetService != null && !(Global.business().carsetService.isManualService()));
        if (isCarsetHito){
            carsetId = getIntent().getExtras().getInt("carsetId");
            carsetHitoStatus = getIntent().getExtras().getString("carsetHitoStatus");
            carsetHitoId = getIntent().getExtras().getInt("carsetHitoId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    private void startCamera() {
        if (ContextCompat.checkSelfPermission(TakePictureActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Releases any camera still held before a new one is opened.
            releaseCameraAndPreview();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // The first back-facing camera that opens wins. Open failures are logged and the
                // search continues.
                for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing
                            == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        try {
                            camera = Camera.open(i);
                            requestedCameraId = i;
                            break;
                        } catch (Exception e) {
                            Log.write(this, "Error Camera.open(i): " + e.toString());
                        }
                    }
                }
            }
            // Camera.open() picks the first back-facing camera and returns null if the device has
            // none.
            if (camera == null) {
                try {
                    camera = Camera.open();
                } catch (Exception e) {
                    Log.write(this, "Error Camera.open(): " + e.toString());
                }
            }
            // On the first resume, and after each pause, cameraConfigured is false, so the preview
            // actually starts from surfaceChanged. A surface kept through the pause sees no
            // surfaceChanged, so the camera is set up for it here.
            if (camera != null) {
                if (previewHolder.getSurface() != null && previewHolder.getSurface().isValid())
                    initPreview(preview.getWidth(), preview.getHeight());
                startPreview();
            }
        } else {
            // Without the camera permission, the screen closes at once.
            finish();
        }
    }

    /**
     * Combines the display rotation with the sensor orientation. For example, a back camera with
     * orientation 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90 for both values. A
     * front camera with orientation 270 at ROTATION_90 gives rotation (270 + 90) % 360 = 0 and
     * display orientation 0.
     */
    private void setCameraRotation(Camera.Parameters parameters) {
        WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int displayRotation = display.getRotation();
        int degrees = 0;

        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // For an unknown value, degrees stays 0.
            default:
                Log.write(this, "TakePictureActivity ==> Bad rotation value: " + displayRotation);
        }

        int displayOrientation, rotation;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(requestedCameraId, cameraInfo);
        // The front camera's preview is mirrored, so the display orientation is the inverse of the
        // picture rotation.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - rotation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            rotation = displayOrientation;
        }

        camera.setDisplayOrientation(displayOrientation);
        // Only the parameters object changes here; it takes effect when the caller calls
        // setParameters.
        parameters.setRotation(rotation);
    }

    private void releaseCameraAndPreview() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Volume down stops the sound and Back finishes the activity. Other keys return false so
        // the system handles them.
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Sound.stop();
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (camera != null) {
                // Stops the preview before releasing the camera and resets the fields, so
                // startCamera on resume starts from a clean state and the next camera is
                // configured again.
                if (inPreview) {
                    camera.stopPreview();
                }
                camera.release();
                camera = null;
                inPreview = false;
                cameraConfigured = false;
            }
        } catch (Exception e) {
            Log.write(this, "TakePictures onPause(): " + e.toString());
        }
    }

    public void OnBtnTakePhotoClick(View v) {
        try {
            // takePicture is valid only while the preview runs; clearing inPreview blocks a second
            // tap until photoCallback restarts the preview.
            if (inPreview) {
                camera.takePicture(null, null, photoCallback);
                inPreview = false;
            }
        } catch (Exception e) {
            Log.write(this, "Efi-ERROR echando fotos: " + e.toString());
        }
    }

    public void OnBtnFlashPhotoClick(View v) {
        // Works only while the preview runs. It flips between off and on and swaps the button
        // image to match.
        if (inPreview) {
            Camera.Parameters p = camera.getParameters();
            Button flashButton = (Button) findViewById(R.id.btnFlash);
            if (flashActivated) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.noflash));
                flashActivated = false;
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash));
                flashActivated = true;
            }
            camera.setParameters(p);
        }
    }

    /**
     * Returns the largest-area supported size that fits within width by height, or null if none
     * fits. For a 1080x1920 surface offering 1920x1080, 1280x720 and 640x480, the first is too
     * wide, and 1280x720 (area 921600) beats 640x480 (307200).
     */
    private Camera.Size getBestPreviewSize(int width, int height,
                                    Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea) result = size;
                }
            }
        }
        return result;
    }

    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                // If attaching the holder fails, the error is logged and toasted, and setup still
                // goes on.
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.write(this, "TakePictureActivity-surfaceCallback " + t.toString());
                Toast.makeText(TakePictureActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Parameters are applied only once per opened camera. If either size is null,
            // cameraConfigured stays false and startPreview does nothing. A failed setParameters
            // still counts as configured.
            if (!cameraConfigured) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = getBestPreviewSize(width, height, parameters);
                Camera.Size pictureSize = ServicePicturesUtil.getOptimalPictureSize(parameters);
                // The seek range matches the camera's highest zoom index, so onProgressChanged can
                // pass progress straight to setZoom.
                seekBarZoom.setMax(camera.getParameters().getMaxZoom());
                if (size != null && pictureSize != null) {
                    setCameraRotation(parameters);
                    parameters.setPreviewSize(size.width, size.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        Log.write(this, "TakePictureActivity-setParameters " + e.toString());
                        Log.write(this, e);
                    }
                    cameraConfigured = true;
                }
            }
        }
    }

    private void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            inPreview = true;
        }
    }

    /**
     * Only surfaceChanged does work, because it supplies the real surface size.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // no-op
        }

        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
            // The camera can be null before onResume or after onPause; initPreview and
            // startPreview both check for that.
            initPreview(width, height);
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // no-op
        }
    };

    /**
     * data holds the JPEG bytes, since initPreview sets the picture format to JPEG. The preview is
     * restarted because takePicture stops it.
     */
    Camera.PictureCallback photoCallback = (data, camera) -> {
        ServicePicturesUtil.runSavePhotoTask(TakePictureActivity.this, data, false,
                                             isCarset, carsetId, carsetHitoStatus, carsetHitoId);
        camera.startPreview();
        inPreview = true;
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Without a camera (it failed to open) there is nothing to zoom.
        if (camera == null)
            return;
        Camera.Parameters params = camera.getParameters();
        params.setZoom(progress);
        camera.setParameters(params);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no-op
    }

    /**
     * Lists the supported picture sizes. Tapped item i maps back to index i of a fresh
     * getSupportedPictureSizes call, so this relies on the list keeping the same order.
     */
    public void onClickSize(View view) {
        if (camera == null)
            return;
        List<String> dimensionsList = new ArrayList<>();
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            // Labels show the height first, then the width.
            dimensionsList.add(size.height + " x " + size.width);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(TakePictureActivity.this);
        builder.setTitle("Resoluciones");

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Camera.Parameters camParams = camera.getParameters();
                        camParams.setPictureSize(
                                camParams.getSupportedPictureSizes().get(i).width,
                                camParams.getSupportedPictureSizes().get(i).height);
                        camera.setParameters(camParams);
                    }
                };

        builder.setItems(dimensionsList.toArray(new CharSequence[dimensionsList.size()]), listener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
