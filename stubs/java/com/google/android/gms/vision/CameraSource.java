// Stand-in for Google Mobile Vision's CameraSource (play-services-vision; needs Google Play services and a
// camera on a device). There is no camera: the host or a test "shows" it text with the static
// CameraSource.showText(text); every started CameraSource turns it into a Frame and hands it to its detector,
// at once, on the caller's thread (a TextRecognizer gives its processor one TextBlock with that text).
// Use: source = new CameraSource.Builder(context, detector).build(); source.start(holder) or source.start();
// source.stop(); source.release() (release also stops it).
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraSource {

    private static final List<CameraSource> started = new CopyOnWriteArrayList<CameraSource>();

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Gives the text to every started camera source's detector. */
    public static void showText(String text) {
        for (CameraSource source : started) {
            source.detector.receiveFrame(new Frame(text));
        }
    }

    public CameraSource start() throws IOException {
        if (!started.contains(this)) {
            started.add(this);
        }
        return this;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // The holder is ignored and no preview is drawn, unlike the real CameraSource, which shows
        // the camera's picture on this surface.
        return start();
    }

    public void stop() {
        started.remove(this);
    }

    public void release() {
        stop();
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
