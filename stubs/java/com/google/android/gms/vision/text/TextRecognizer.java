// Stand-in for Google Mobile Vision's TextRecognizer (play-services-vision; needs Google Play services on a
// device): it "recognises" the text of each Frame the CameraSource stand-in was shown, as one TextBlock
// (none for empty text). Use: new TextRecognizer.Builder(context).build(), then setProcessor(processor),
// isOperational() (always true) and release() from Detector.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
        if (frame.getText() != null && !frame.getText().isEmpty()) {
            // The whole text becomes one block at key 0, where the real recognizer reads images
            // and may give many blocks.
            blocks.put(0, new TextBlock(frame.getText()));
        }
        return blocks;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
