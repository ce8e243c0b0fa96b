/*
 * Plays an alert sound and vibrates, using one lazily created instance that keeps the current
 * MediaPlayer and Vibrator. play uses the user's chosen sound or a bundled default, and
 * playDefault always uses the bundled classic alarm. stop halts and releases the last player.
 * Sound plays only when the preference enables it. A two-second vibration follows the server
 * configuration independently of that preference.
 */
package com.evnevel.utils.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.evnevel.Global;

import evnevel.com.R;

public class Sound {
    private Vibrator vibrator;
    private MediaPlayer player;
    /**
     * Created on the first play or playDefault call; before then, stop does nothing.
     */
    private static Sound instance;

    public static void play(Context context){
        if(instance == null){
            instance = new Sound();
        }
        instance.playAux(context);
    }

    public static void playDefault(Context context){
        if(instance == null){
            instance = new Sound();
        }
        instance.playAux(context, true);
    }

    public static void stop(){
        if(instance != null && instance.player != null){
            // The player may already have been released when its playback ended.
            try {
                instance.player.stop();
                instance.player.release();
            } catch (Exception e) {
            }
            instance.player = null;
        }
    }

    private void playAux(Context context){
        playAux(context, false);
    }

    private void playAux(Context context, boolean defaultSound){
        try {
            // With sound disabled, playback is skipped and only the vibration check runs.
            if(Global.instance.preferences.isSoundActive()){
                if(context == null){
                    return;
                }

                final MediaPlayer player = createMediaPlayer(context, defaultSound);
                // Each call overwrites the stored player, so stop affects only the most recent
                // one.
                this.player = player;
                player.start();
                // Releases the player when playback ends; stop() may release it before.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            if(vibrator == null){
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if(Global.serverConfig().vibrate){
                // The duration is 2000 milliseconds.
                vibrator.vibrate(2000);
            }
        } catch (Exception e) {
            Log.write(context, "Sound.player " + e.toString());
        }
    }

    private MediaPlayer createMediaPlayer(Context context, boolean defaultSound) {
        if(defaultSound){
            return MediaPlayer.create(context, R.raw.classic_alarm);
        }else if(Global.instance.preferences.getSoundPath() != null && !Global.instance.preferences.getSoundPath().isEmpty()){
            return MediaPlayer.create(context, Uri.parse(Global.instance.preferences.getSoundPath()));
        }else{
            return MediaPlayer.create(context, R.raw.alarm_sound);
        }
    }
}
