/*
 * Appends timestamped lines to one text file per day in a folder on external storage, and uploads
 * the logs as a zip archive. write checks the storage-write permission, trims the message, and
 * creates the folder and the day's file. Whenever it creates a new day file, it prunes old files
 * through deleteLogs. SendLogs runs a background task that prunes old logs and deletes earlier
 * archives. It then zips the folder into Logs_<date>.zip and passes the archive, with the device
 * id, to the cloud storage service. Errors inside write and deleteLogs are printed, not rethrown.
 */
package com.evnevel.utils.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.evnevel.Global;
import com.evnevel.business.Business;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Writes one text file per day, Log<formatFileDate>.txt, under EfiV1Logs on external storage.
 */
public class Log {
    /**
     * Messages longer than this are cut to one character less, so a logged message holds at most
     * 511 characters.
     */
    private static final int MAX_LOG_STRING = 512;
    private static final String LOGS_FOLDER = "EfiV1Logs";
    private static AsyncTask taskSendLogs;

    /**
     * The stack trace and message are joined first, then pass through the same length cap, so long
     * traces are cut.
     */
    public static void write(Context context, Exception e){
        write(context, android.util.Log.getStackTraceString(e) + " " + e.getMessage());
    }

    public static void write(Context context, String msg){
        try{
            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            // Without the storage permission, the message is dropped silently and does not reach
            // logcat either.
            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                return;
            }

            if(msg != null && msg.length() > MAX_LOG_STRING){
                // substring(0, 511) keeps the first 511 characters, e.g. a 600-character message
                // loses its last 89.
                msg = msg.substring(0,MAX_LOG_STRING - 1);
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOGS_FOLDER + "/";

            File directory = new File(path);
            if (!directory.exists()) {
                // mkdir creates only the last level of the path.
                directory.mkdir();
            }
            path = path + "Log" + EfiDate.formatFileDate(new Date()) + ".txt";
            File file = new File(path);
            boolean isNew = false;
            if (!file.exists()){
                file.createNewFile();
                isNew = true;
            }
            // Pruning runs only when a day's file is first created, not on every write.
            if(isNew){
                deleteLogs();
            }

            // The writer opens in append mode, so each call adds to the day's file. Each entry
            // ends with CRLF, and newLine then adds a further line separator.
            BufferedWriter buff = new BufferedWriter(new FileWriter(path, true));
            buff.append(mensajePredeterminado() + " -- " + msg + "\r\n");
            android.util.Log.d("EFI-LOG->", mensajePredeterminado() + " -- " + msg);
            buff.newLine();
            buff.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the prefix "<date time> | Gruista: <driver> | Grua: <truck>". Each field shows ???
     * when it is null or empty, or when Global.business() is null.
     */
    private static String mensajePredeterminado(){
        String diaHora = getDiaHoraStr();
        String driver = "";
        String cargo = "";
        if(Global.business() != null){
            driver = Global.business().getDriver();
            cargo = Global.business().getTowTruck();
        }
        String ret = "";
        if(driver != null && !driver.isEmpty()){
            ret = diaHora + " | Gruista: " + driver;
        }else{
            ret = diaHora + " | Gruista: ???";
        }
        if(cargo != null && !cargo.isEmpty()){
            ret = ret + " | Grua: " + cargo;
        }else{
            ret = ret + " | Grua: ???";
        }
        return ret;
    }

    private static String getDiaHoraStr(){
        return EfiDate.formatDateDiaHora(new Date());
    }

    ////////////////////////////////////////////////////// LOGS MANAGEMENT /////////////////////////////////////
    public static void SendLogs(Context context){
        // Each call starts a new task, and the static field keeps only the latest handle.
        taskSendLogs = new TaskSendLogs(context).execute();
    }

    /**
     * Deletes every zip in the logs folder, including one for today, and then lists the folder
     * again to build the archive. Returns an empty string when the folder cannot be listed.
     */
    private static String ZipLogs() throws IOException {
        //Creating EvneVel folder in device.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvneVel/";
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdir();
        }

        String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOGS_FOLDER + "/";
        String zipPath = logPath + "Logs_" + EfiDate.formatFileDate(new Date()) + ".zip";
        File zipFile = new File(zipPath);
        if (zipFile.exists()) {
            zipFile.delete();
        }

        File dir = new File(logPath);
        File[] files = dir.listFiles();
        if(files == null){
            return "";
        }
        for (int i = 0; i < files.length; i++) {
            if(files[i].getName().endsWith(".zip")){
                (new File(files[i].getAbsolutePath())).delete();
            }
        }

        // Listing again after the zip deletion keeps old archives out of the new one.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOGS_FOLDER + "/");
        files = dir.listFiles();
        if(files == null){
            return "";
        }
        String[] arrPath = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            arrPath[i] = files[i].getAbsolutePath();
        }
        Zip.zip(arrPath, zipPath);
        return zipPath;
    }

    /**
     * Global.business() must be set before this runs, since both the body text and the upload use
     * its device id.
     */
    private static void uploadLogs(Context context, String zipPath) throws Exception {
        String bodyText = "Email de envío de logs del dispositivo " + Global.business().getDeviceId();

        Business.cloudStorage().uploadFiles(context, Global.business().getDeviceId(), new File(zipPath), bodyText);
    }

    private static class TaskSendLogs extends AsyncTask {
        private Context context;

        public TaskSendLogs(Context context){
            this.context = context;
        }

        /**
         * Prunes, zips and uploads in that order, so the archive holds only recent logs. Any
         * failure is written back to the log through Log.write.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            try {
                deleteLogs();
                String zipPath = ZipLogs();
                uploadLogs(context, zipPath);
            } catch (Exception e) {
                Log.write(context, e);
            }
            return null;
        }
    }

    /**
     * Strips "LogDiagnosis" and "Log" from each name, then reads the day from characters 0-1, the
     * month from 3-4 and the year from 6-9. A name of the form LogDD-MM-YYYY.txt has 17
     * characters. A file is deleted when its date is more than seven days ago, when its full name
     * is not 17 characters long, or when parsing fails. Names containing ".zip" are always kept.
     */
    public static void deleteLogs(){
        try{
            String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOGS_FOLDER + "/";
            File dir = new File(logPath);
            File[] files = dir.listFiles();
            if(files == null){
                return;
            }
            for (File file : files) {
                String fileName = file.getName();
                if(!fileName.contains(".zip")){
                    fileName = fileName.replace("LogDiagnosis", "");
                    fileName = fileName.replace("Log", "");
                    try{
                        int day = Integer.parseInt(fileName.substring(0,2));
                        int month = Integer.parseInt(fileName.substring(3, 5));
                        int year = Integer.parseInt(fileName.substring(6, 10));
                        // This deprecated Date constructor takes years since 1900 and a zero-based
                        // month, hence the two adjustments.
                        Date date = new Date(year - 1900, (month -1), day);
                        // Despite its name, today holds the instant seven days before now; each
                        // file's midnight date is compared against it.
                        Date today = new Date(new Date().getTime() - (1000L * 60 * 60 * 24 * 7));
                        if(date.before(today) || file.getName().length() != 17){
                            file.delete();
                        }
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        try {file.delete();} catch (Exception e1) {e1.printStackTrace();}
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
