/*
 * Checks ConfigurationActivity and the screens it reaches. Toggled settings survive a restart of
 * the service and are shown again on the main screen and in the checkboxes. The alert sound can be
 * a picked ringtone or the bundled one, it plays when a message arrives, and volume-down stops it.
 * The about and timetable pages open with the collaborator and the device IMEI.
 * ManageSpaceActivity resets settings and the local database while keeping the stored device id.
 * Sound is observed through ShadowMediaPlayer listeners, and messages are pushed from BackOffice.
 */
package com.evnevel.activities.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.activities.ui.ManageSpaceActivity;
import com.evnevel.data.EfiPreferences;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backoffice.BackOffice;
import host.Host;

/** Settings, the alert sound, about, the timetable and wiping local data. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void seed() {
        BackOffice.reset();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestartOfTheService() {
        Host.launch();
        ConfigurationActivity config = Host.show(ConfigurationActivity.class, new Intent());
        // Each option is clicked once, which flips it from its default. Afterwards GPS and the
        // connection alert are off and the rest are on.
        for (String option : new String[]{"GPS activo", "Confirmar cambios de estado", "Seguimiento", "Control por voz", "Alerta de conexión",
                "Alarma de servicio", "Sygic", "Siempre"})
            Host.click(config, option);
        assertFalse(Global.business().getGpsActive());
        // Turning voice control on shows the microphone button on the configuration screen
        // straight away.
        assertEquals(View.VISIBLE, config.findViewById(R.id.btnMicrofono).getVisibility());

        // Stopping the host and launching again means the values asserted next come from stored
        // settings, not memory.
        Host.stop();
        MainActivity main = Host.launch();
        assertEquals("Sygic", ((Button) main.findViewById(R.id.btnNavegador)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnMicrofono).getVisibility());
        ConfigurationActivity again = Host.show(ConfigurationActivity.class, new Intent());
        // The resource entry name is the failure message, so a failing checkbox is named.
        for (int checked : new int[]{R.id.chkConfirmationLocationActive, R.id.chkTrackingActive, R.id.chkControlVoice, R.id.chkServiceAlarm,
                R.id.chkSoundActive, R.id.rdbSygic, R.id.radioButtonAutoUploadSiempre})
            assertTrue(again.getResources().getResourceEntryName(checked), ((CompoundButton) again.findViewById(checked)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.chkConnectionAlert)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.rdbGoogleMaps)).isChecked());
    }

    @Test
    public void pickedOrDefaultAlertSoundPlaysAndVolumeDownStopsIt() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 60000 ms duration so players can start, and the create listener
        // records each new player in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.launch();
        ConfigurationActivity config = Host.show(ConfigurationActivity.class, new Intent());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");

        Host.click(config, "Sonido de alarma");
        // The positive button of the choice dialog opens the system ringtone picker for a result.
        Host.dialog("Puedes escoger entre").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked URI is stored as the sound path.
        shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Global.instance.preferences.getSoundPath());

        // A message from the server triggers the alarm, which plays the picked tone.
        ShadowMediaPlayer picked = playedOnAMessage(players, "Suena la alarma");
        assertEquals(DataSource.toDataSource(Host.app(), tone), picked.getDataSource());
        // Volume-down is consumed by the screen and ends the playing alarm.
        assertTrue(config.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(ShadowMediaPlayer.State.END, picked.getState());

        Host.click(config, "Sonido de alarma");
        // The negative button clears the stored path, and the next alarm plays a source other than
        // the picked tone.
        Host.dialog("Puedes escoger entre").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("", Global.instance.preferences.getSoundPath());
        ShadowMediaPlayer bundled = playedOnAMessage(players, "Otra alarma");
        assertNotEquals(DataSource.toDataSource(Host.app(), tone), bundled.getDataSource());
        config.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(ShadowMediaPlayer.State.END, bundled.getState());
    }

    private static ShadowMediaPlayer playedOnAMessage(List<ShadowMediaPlayer> players, String text) {
        // Only a player created after the message counts, so an earlier player still in the list
        // cannot satisfy the wait.
        int before = players.size();
        BackOffice.sendMessage(Host.IMEI, text);
        // Waits until the newest player has started, then returns that player.
        Host.waitFor(() -> players.size() > before && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(players.size() - 1);
    }

    @Test
    public void aboutAndTimetablePagesOpen() {
        Host.launch();
        ConfigurationActivity config = Host.show(ConfigurationActivity.class, new Intent());
        Host.click(config, "Acerca de");
        AboutActivity about = Host.next(AboutActivity.class);
        // The about page shows the collaborator from the seeded assignment.
        assertEquals("GRUASDEMO", ((TextView) about.findViewById(R.id.textViewColab)).getText().toString());

        // The timetable button is hidden here, so the page is shown directly to check the URL it
        // loads, which ends with the device IMEI.
        assertEquals(View.GONE, config.findViewById(R.id.btnHorario).getVisibility());
        TimeTableActivity timetable = Host.show(TimeTableActivity.class, new Intent());
        assertEquals("https://timetable.example/rechazoAutomatico/#/inicio/ticket/\"\"/code/\"\"/imei/" + Host.IMEI,
                shadowOf((WebView) timetable.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void manageSpaceWipesTheSettingsAndTheDatabaseKeepingTheDeviceId() throws Exception {
        Host.launch();
        // Non-default settings and a device id are written first, so the wipe can be seen
        // resetting the settings and keeping the device id.
        Global.instance.preferences.setSygicNavigator();
        Global.instance.preferences.setSound(false);
        SharedPreferences settings = Host.app().getSharedPreferences(EfiPreferences.class.getName(), Context.MODE_PRIVATE);
        settings.edit().putString("deviceid", "EQUIPO-7").commit();
        // The message must be confirmed both on the server and locally, so the local database
        // holds a row before the wipe.
        int id = BackOffice.sendMessage(Host.IMEI, "Mensaje guardado");
        Host.waitFor(() -> BackOffice.messageConfirmed(id));
        Host.waitFor(() -> Global.business().getIncomingMessages().get(id).confirmed == 1);

        ManageSpaceActivity wipe = Host.show(ManageSpaceActivity.class, new Intent());
        // Accepting the warning wipes the data, and the success dialog appearing shows that the
        // wipe finished.
        Host.dialog("La información de los servicios desaparecerá").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.dialog("Datos borrados correctamente");
        assertTrue(Global.instance.preferences.isGoogleMapsNavigator());
        assertTrue(Global.instance.preferences.isSoundActive());
        assertEquals("EQUIPO-7", settings.getString("deviceid", ""));
        assertTrue(Global.business().localDB.mensajesEntrantes.selectAll().isEmpty());
        // The wipe screen is still open after the success message.
        assertFalse(wipe.isFinishing());
        // Its "Ok" ends the process (System.exit), which would end the test run too: it is not pressed.
    }
}
