package com.evnevel.activities.plateValidator.firebaseVision;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.evnevel.Global;
import com.evnevel.activities.plateValidator.LdaPlateValidatorActivity;
import com.evnevel.activities.plateValidator.PlateValidatorUtil;
import com.evnevel.activities.plateValidator.firebaseVision.common.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;


/**
 * A very simple Processor which gets detected TextBlocks and adds them to the overlay
 * as OcrGraphics.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {
    private GraphicOverlay<OcrGraphic> graphicOverlay;
    private LdaPlateValidatorActivity activity;
    private boolean active;
    private String correctPlateText;

    public OcrDetectorProcessor(LdaPlateValidatorActivity activity, GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        graphicOverlay = ocrGraphicOverlay;
        this.activity = activity;
        active = true;
    }

    /**
     * Called by the detector to deliver detection results.
     * If your application called for it, this could be a place to check for
     * equivalent detections by tracking TextBlocks that are similar in location and content from
     * previous frames, or reduce noise by eliminating TextBlocks that have not persisted through
     * multiple detections.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Once release() has run, detections still in flight are dropped without touching the
        // overlay.
        if (!active) return;
        // After the first matching plate is found, later frames are ignored, so the green frame
        // and showValidationCheck happen only once.
        if (correctPlateText != null) return;
        graphicOverlay.clear();
        OcrGraphic graphic;
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            // Clearing on every block means only the graphic for the last block examined stays on
            // the overlay.
            graphicOverlay.clear();
            TextBlock item = items.valueAt(i);
            if (item != null && item.getValue() != null) {

                Log.d("Processor", "TextUtil detected! " + item.getValue());
                // The service plate is only logged here. The match itself is decided by
                // PlateValidatorUtil.checkCorrectPlate.
                String currentPlate = Global.business().currentService.vehiclePlate;
                com.evnevel.utils.common.Log.write(activity, "LDA -- Validación Matrícula: comparando matrículas " + currentPlate + " (detectada: " + item.getValue() + ")");
                // The first block that validates wins. The loop breaks, so later blocks in the
                // same frame are not checked.
                if (PlateValidatorUtil.checkCorrectPlate(item.getValue())) {
                    correctPlateText = item.getValue();
                    graphic = new OcrGraphic(activity, Color.GREEN, 1f, graphicOverlay, isPortrait());
                    graphicOverlay.add(graphic);
                    com.evnevel.utils.common.Log.write(activity, "LDA -- Validación Matrícula: CORRECTA!");

                    activity.showValidationCheck(this);

                    break;
                } else {
                    com.evnevel.utils.common.Log.write(activity, "LDA -- Validación Matrícula: Incorrecta");
                    graphic = new OcrGraphic(activity, Color.WHITE, 1f, graphicOverlay, isPortrait());
                    graphicOverlay.add(graphic);
                }
            }
        }
        // With no blocks at all, a faint white frame (alpha 0.3) is shown instead of the solid
        // one.
        if (items == null || items.size() == 0) {
            graphic = new OcrGraphic(activity, Color.WHITE, 0.3f, graphicOverlay, isPortrait());
            graphicOverlay.add(graphic);
        }
    }


    private boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        // Clear before deactivating so nothing drawn by this processor stays visible.
        graphicOverlay.clear();
        active = false;
    }

}
