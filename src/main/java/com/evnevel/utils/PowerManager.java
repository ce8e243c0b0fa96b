/*
 * Fetches the platform power service once at construction; the qualified type name keeps it apart
 * from this class's own name.
 */
package com.evnevel.utils;

import android.content.Context;

/**
 * Holds the system power service of the app's context.
 */
public class PowerManager {

    private android.os.PowerManager powerManager;

    public PowerManager(Context context) {
        powerManager = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }
}
