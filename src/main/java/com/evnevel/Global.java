/*
 * Foreground service that holds the app's shared state and exposes it to other classes through the
 * static instance. activate forces the Spanish locale and starts the service, using the foreground
 * variant on Android O and later. onCreate stores the instance, builds the lists and the
 * configuration, then posts the ongoing notification in start. Each onStartCommand creates
 * Business and preferences on first use and then runs StartMainActivityTask, which fetches user
 * info off the main thread and then opens MainActivity. business() and serverConfig() return null
 * while the service is not running, but ws() and getPicturePath require it to be running.
 */
package com.evnevel;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;

import com.evnevel.activities.MainActivity;
import com.evnevel.activities.ui.MultiLineListviewItem1;
import com.evnevel.business.Business;
import com.evnevel.business.CUserInfo;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.comunication.WebServices;
import com.evnevel.data.EfiPreferences;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Global extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * every static accessor reads state through it.
     */
    public static Global instance ;

    public int messageStatus = -1 ;
    public boolean statusOpened = false ;
    public String picturePath = "" ;
    public boolean obtainSvcAc = false ;
    public String language = "es" ;
    public EfiPreferences preferences ;
    public String emailToSendReport = "" ;
    public boolean evneVelConnectionLost = false;
    public boolean sinGruaAsignada = false;
    public boolean errorConexionServidor = false;
    public boolean dispositivoSinAlta = false;
    public String error = "";
    private Business business;
    public long tiempoUltimaDiagnosis;
    public String resultadoUltimaDiagnosis = "";
    public boolean advancedRisType = false;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public final int ACTIVITY_VOICE_RECOGNITION = 1235;
    public static final int OCR_PLATE_VALIDATION = 5;

    public EfiConfig efiConfig ;

    public ArrayList<MultiLineListviewItem1> services;

    public ArrayList<Long> servicesShowed;

    public ArrayList<String> statusShowed;

    public static final int FILECHOOSER_RESULTCODE=1;

    public static final int SEARCH_ADDRESS_REQUEST = 1 ;

    public static final int SEARCH_LOCATED_ADDRESS_REQUEST = 2 ;

    public static final int SEARCH_FINALIZED_ADDRESS_REQUEST = 3 ;

    /**
     * Both coordinates start at 0,0 until something assigns a route position.
     */
    public double lastRouteLatitude  =  0 ;
    public double lastRouteLongitude = 0 ;

    public Global() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; callers reach the service through the static instance
        // instead.
        return null;
    }
    @Override
    public void onCreate() {
        // Assigned first, so static accessors already work while the rest of onCreate and start
        // run.
        instance = this ;

        services = new ArrayList<MultiLineListviewItem1>() ;
        servicesShowed = new ArrayList<Long>() ;

        statusShowed  = new ArrayList<>() ;

        efiConfig =  new EfiConfig(getApplicationContext().getResources()) ; //Opciones de configuracion de EvneVel

        Log.write(getApplicationContext(),"Started at " + EfiDate.formatFileDate(new Date())) ;

        // On Android O and later a service started with startForegroundService must call
        // startForeground shortly afterwards or the system stops it, so start runs straight from
        // onCreate.
        start() ;
    }

    private void start() {
        Intent notificationIntent ;

        // Tapping the notification opens this app's system details page; the catch branch falls
        // back to the general application settings list.
        try {
            notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            notificationIntent.setData(Uri.parse("package:" + this.getPackageName()));
        } catch (ActivityNotFoundException e) {
            notificationIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = getNotificationBuilder(this,
                "EfiChannelId",
                NotificationManagerCompat.IMPORTANCE_LOW); //Prepara la notificacion

        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle("EvneVel se está ejecutando")
                .setContentText("Toca para obtener más información o para detener la aplicación")
                .setOngoing(true)
                .setContentIntent(contentIntent);

        // Notification id 1; startForeground rejects an id of 0.
        startForeground(1, builder.build()); //Muestra la notificacion

    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId,
                                                                    int importance) {
        NotificationCompat.Builder builder;
        // The channel must exist before a notification is posted on O and later; on older versions
        // the compat builder ignores the channel id, so both branches can pass it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        return builder;
    }

    @TargetApi(26)
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = "Toca para obtener más información";
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only when no channel with this id exists, so an existing channel
        // keeps its current settings and the importance argument is then not applied.
        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);
                nm.createNotificationChannel(nChannel);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null ;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // Business and preferences are built once per service instance; later start commands
            // reuse them but still launch a new StartMainActivityTask each time.
            if (business == null) {
                business = new Business(getApplicationContext());
                preferences = new EfiPreferences(getApplicationContext());
            }

            StartMainActivityTask task = new StartMainActivityTask() ;
            task.execute() ;


        } catch (Exception ex) {
            Log.write(getApplicationContext(),ex) ;
        }

        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which this method does not read.
        return Service.START_STICKY;
    }

    public void setPicturePath(String filePath) {
        picturePath = filePath;
    }

    public static String getPicturePath() {
        return instance.picturePath;
    }

    /**
     * Requires onStartCommand to have run, since business is null until then.
     */
    public static WebServices ws() {
        return instance.business.getServer().getWebServices();
    }

    /**
     * Forces the "es" locale on the given context's resources before starting the service; on O
     * and later startForegroundService is used so the start is allowed from the background, and
     * the service then meets its side of that contract in start.
     */
    public static void activate(Context context) {

        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale("es");
        res.updateConfiguration(conf, dm);

        Intent intent = new Intent(context, Global.class);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    public static EfiConfig serverConfig() {

        if (instance == null) {
            return null;
        }

        return instance.efiConfig;
    }

    public static Business business() {
        if (instance != null) {
            return instance.business;
        }

        return null;
    }

    /**
     * doInBackground runs on a worker thread so the network fetch does not block the main thread;
     * onPostExecute runs on the main thread and performs the UI hand-off.
     */
    private class StartMainActivityTask  extends AsyncTask<Void,Void, CUserInfo> {

        public StartMainActivityTask() {
            super();
        }

        @Override
        protected CUserInfo doInBackground(Void[] params) {

            // If the fetch throws, this freshly built CUserInfo is returned and
            // errorConexionServidor is raised, so MainActivity still opens, with the flag set.
            CUserInfo userInfo = new CUserInfo() ;

            try
            {
                userInfo = business.getInfoUsuario() ;

            }
            catch(Exception e)
            {
                errorConexionServidor = true ;

                e.printStackTrace();
            }
            return userInfo;
        }

        protected void onPostExecute(CUserInfo userInfo) {

            // Stored before MainActivity starts, so the activity finds the user info already on
            // Business.
            business.userInfo = userInfo ;

            Intent intent = new Intent(Global.this, MainActivity.class) ;
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes
            // any activities already in that task, leaving MainActivity alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Global.this.startActivity(intent);
        }
    }
}
