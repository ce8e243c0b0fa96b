// Stand-in for Google Mobile Vision's Frame (play-services-vision; needs Google Play services on a device):
// what the CameraSource stand-in "sees" is text, so a frame carries the text it was given.
package com.google.android.gms.vision;

public class Frame {

    private final String text;

    public Frame(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
