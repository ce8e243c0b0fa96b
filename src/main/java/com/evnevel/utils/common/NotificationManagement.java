/*
 * Posts one status-bar notification, optionally with an activity to open on tap. On Android 8.0
 * and later it lazily creates a shared high-importance channel. It caches the large-icon bitmap in
 * a static field and plays the app alert through Sound.play before posting. Every notification
 * uses id 0, so a new one replaces the previous one instead of stacking.
 */
package com.evnevel.utils.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import evnevel.com.R;

public class NotificationManagement {
    public static final String CHANNEL_ID = "EfiChannelId";
    public static final String CHANNEL_NAME = "EfiChannelName";
    private static Bitmap largeBitmapIcon;
    private static NotificationChannel channel;

    public static void showNotification(Class claseActivity, String title, String message, Context context){
        NotificationManager mNM =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.icon;

        PendingIntent intent = null;
        // A null activity class leaves the notification without a content intent, so tapping it
        // opens nothing.
        if(claseActivity != null){
            // Request code 0 with flags 0 means repeated calls for the same activity class match
            // the same PendingIntent.
            intent = PendingIntent.getActivity(context, 0,
                new Intent(context, claseActivity), 0);
        }

        // The static channel means creation happens once per process. Sound is disabled on both
        // the channel and the builder, and the audible alert comes from Sound.play instead.
        if(channel == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            mNM.createNotificationChannel(channel);
        }

        if(largeBitmapIcon == null){
            largeBitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                 .setContentTitle(title)
                 .setContentText(message)
                 .setPriority(Notification.PRIORITY_MAX)
                 .setDefaults(Notification.DEFAULT_LIGHTS)
                 .setDefaults(Notification.DEFAULT_VIBRATE)
                 .setSound(null)
                 .setOngoing(false)
                 .setSmallIcon(icon)
                 .setLargeIcon(largeBitmapIcon);

            if (intent != null) {
                builder.setContentIntent(intent);
            }

            Notification notify = builder.build();

            Sound.play(context);
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notify.flags |= Notification.FLAG_AUTO_CANCEL;

            mNM.notify(0, notify);
        } catch(Exception ex){
            Log.write(context, ex);
        }
    }
}
