// Stand-in for Google Mobile Vision's TextBlock (play-services-vision; needs Google Play services on a
// device): one block of recognised text, as OcrDetectorProcessor reads it.
package com.google.android.gms.vision.text;

public class TextBlock {

    private final String value;

    public TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
