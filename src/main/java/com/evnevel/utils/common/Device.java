/*
 * Reports device identity and memory figures, and clears the app's cache directory. The three
 * memory methods share one ActivityManager and one MemoryInfo, created lazily and held in static
 * fields. Whichever memory method runs first fills both from its Context; later calls reuse them
 * and refresh MemoryInfo as needed. getMemoryStatus also stores its readings in static fields
 * before formatting them as one string. trimCache passes the cache directory to deleteDir, which
 * removes it depth-first.
 */
package com.evnevel.utils.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.File;

public class Device {
    /**
     * These static readings keep the latest values and are shared by every caller. getMemoryStatus
     * writes all of them, and getUsageMemory writes pid as well.
     */
    private static int pid;
    private static ActivityManager activityManager;
    private static ActivityManager.MemoryInfo mInfo;
    private static boolean lowRam;
    private static double freeRam;
    private static double efiRam;

    /**
     * The manufacturer is upper-cased before the comparison, so any capitalisation of the literal
     * matches.
     */
    public static boolean getIsTomTomDevice()
    {
        return android.os.Build.MANUFACTURER.toUpperCase().equals("TOMTOM");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it. startsWith is
        // case-sensitive, so a model that starts with a differently cased maker still gets the
        // prefix.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input. A string whose first character is already upper case
     * comes back unchanged. Otherwise only the first character changes, e.g. "abc" becomes "Abc".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getMemoryStatus(Context context) {
        // Only mInfo is tested, so activityManager must be assigned together with it. This happens
        // on the first call from any of the three memory methods.
        if(mInfo==null){
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mInfo = new ActivityManager.MemoryInfo();
        }
        activityManager.getMemoryInfo(mInfo);
        // availMem is in bytes. Integer division by 0x100000 (1,048,576) truncates to whole
        // megabytes before widening to double, e.g. 1,572,864 bytes gives 1.0.
        freeRam = mInfo.availMem/0x100000L;
        lowRam = mInfo.lowMemory;

        pid = android.os.Process.myPid();

        int[] myMempid = new int[] {pid};
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(myMempid);
        Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
        // getTotalPss reports kilobytes. Integer division by 1024 truncates to whole megabytes
        // before widening to double, e.g. 2,047 KB gives 1.0.
        efiRam = memoryInfo.getTotalPss()/1024;

        return " <--> RAM Libre : " + freeRam +
                " MB <--> RAM EvneVel " +  efiRam +
                " MB  <--> RAM Baja: " + lowRam;
    }

    public static double getFreeMemory(Context context){
        if(mInfo==null){
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mInfo = new ActivityManager.MemoryInfo();
        }
        activityManager.getMemoryInfo(mInfo);
        return mInfo.availMem/0x100000L;
    }

    public static double getUsageMemory(Context context){
        if(mInfo==null){
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mInfo = new ActivityManager.MemoryInfo();
        }

        pid = android.os.Process.myPid();

        int[] myMempid = new int[] {pid};
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(myMempid);
        Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
        return memoryInfo.getTotalPss()/1024;
    }

    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                // Any exception from listing or deleting is swallowed, so callers get no signal of
                // failure.
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Children are deleted first because File.delete removes a directory only when it is empty.
     * The first child that cannot be deleted stops the walk and returns false, and the remaining
     * entries stay in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}
