/*
 * Validates the plate through the camera. onCreate wires a TextRecognizer, with
 * OcrDetectorProcessor as its processor, to a CameraSource, but the camera only starts once the
 * preview surface exists. The surface callbacks then start and stop it, and onDestroy releases it.
 * On a match the processor calls showValidationCheck, which flags the service, shows the check and
 * closes with RESULT_OK.
 */
package com.evnevel.activities.plateValidator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evnevel.Global;
import com.evnevel.activities.plateValidator.firebaseVision.OcrDetectorProcessor;
import com.evnevel.activities.plateValidator.firebaseVision.OcrGraphic;
import com.evnevel.activities.plateValidator.firebaseVision.common.GraphicOverlay;
import com.evnevel.utils.common.Log;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.text.TextRecognizer;

import evnevel.com.R;

/**
 * Llegada LDA por matrícula: la cámara lee texto con un TextRecognizer cuyo procesador,
 * OcrDetectorProcessor, lo compara con la matrícula del servicio actual. Al coincidir devuelve
 * RESULT_OK a la pantalla de estado (petición Global.OCR_PLATE_VALIDATION).
 */
public class LdaPlateValidatorActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private CameraSource cameraSource;
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lda_plate_validator);

        GraphicOverlay<OcrGraphic> graphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        // The processor gets this activity and the overlay, so it can draw what it reads and call
        // showValidationCheck on a match.
        textRecognizer.setProcessor(new OcrDetectorProcessor(this, graphicOverlay));
        cameraSource = new CameraSource.Builder(this, textRecognizer).build();

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // Starting the camera needs a ready SurfaceHolder, so it waits for surfaceCreated instead
        // of starting here.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Called by OcrDetectorProcessor, off the UI thread, when the plate read matches.
     */
    public void showValidationCheck(OcrDetectorProcessor processor) {
        // Set on the detector thread before the UI work is queued, so the service is already
        // marked when the result reaches the status screen.
        Global.business().currentService.plateValidationOK = true;
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.textViewValidacion).setVisibility(View.VISIBLE);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failed start, such as a missing camera permission, is only logged; the screen then
            // stays without preview or detection.
            cameraSource.start(holder);
        } catch (Exception e) {
            Log.write(this, e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Leaving the screen destroys the surface and stops the camera; a new surfaceCreated
        // starts it again on return.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }
}
