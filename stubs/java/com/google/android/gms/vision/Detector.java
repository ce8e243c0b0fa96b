// Stand-in for Google Mobile Vision's Detector (play-services-vision; needs Google Play services on a device):
// a detector whose frames come from the CameraSource stand-in; each frame's detections go to the processor
// set with setProcessor (OcrDetectorProcessor implements Detector.Processor<TextBlock>).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        // Always true here; the real Detector can answer false while its native parts are not yet
        // on the device.
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detects in the frame and hands the result to the processor, on the caller's thread. */
    public void receiveFrame(Frame frame) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<T>(detect(frame)));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
