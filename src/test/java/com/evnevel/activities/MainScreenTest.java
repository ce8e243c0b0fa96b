/*
 * Checks the main screen by launching the app under Robolectric against BackOffice, then changing
 * server state or preferences and reading back labels, backgrounds, dialogs, notifications and
 * started activities. Each test begins from BackOffice.reset() and ends with Host.stop(), so
 * neither server state nor the running app carries over to the next test. The helper opened()
 * waits for the second ws_posicion call and empties the queue of started activities before it
 * acts. Because of this, a screen the startup opened on its own is never mistaken for the one a
 * click, a result or a voice command opens.
 */
package com.evnevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.configuration.AssignDeviceActivity;
import com.evnevel.activities.configuration.ConfigurationActivity;
import com.evnevel.activities.eficarset.CarsetListActivity;
import com.evnevel.activities.messages.MessageSendActivity;
import com.evnevel.activities.messages.MessagesActivity;
import com.evnevel.activities.messages.MessagesInboxActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backoffice.BackOffice;
import host.Host;

/** The main screen, the connection bar, the LDA driver confirmation, the navigator, updates and voice commands. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void seed() {
        // Each test starts from the server state reset() sets up, and the header values asserted
        // below are read from that state.
        BackOffice.reset();
    }

    @After
    public void stop() {
        // The remote config value goes back to "0" so the update offer that
        // updatesOfferedFromRemoteConfigAndFromTheServerVersion forces with "200" does not show up
        // in later launches.
        Host.stop();
        FirebaseRemoteConfig.setFetchedValue("app_version_code_test", "0");
    }

    @Test
    public void mainScreenShowsTheAssignmentAndGuardAndOpensEachSection() {
        MainActivity main = Host.launch();
        assertEquals("GRUASDEMO", text(main, R.id.textViewColab));
        assertEquals("Grua: 101 - 1234ABC", text(main, R.id.textViewGrua));
        assertEquals("Juan (J01)", text(main, R.id.textViewGruista));
        // The guard label is filled after launch, not during it, so the test waits for it instead
        // of asserting at once.
        Host.waitFor(() -> "[Grúa de Guardia]".equals(text(main, R.id.textViewGuardia)));

        // Raising the guard level on the server to 2 changes the label to the advanced wording
        // once the app picks it up, and the label stays visible.
        BackOffice.setGuard(Host.IMEI, 2);
        Host.waitFor(() -> "[Grúa de Guardia Avanzada]".equals(text(main, R.id.textViewGuardia)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewGuardia).getVisibility());

        // Each assertOpens clicks a button by its text and checks that the first activity started
        // is the expected screen.
        assertOpens(main, "Servicios", ServiceListActivity.class);
        assertOpens(main, "Mensajes", MessagesActivity.class);
        assertOpens(main, "Configuración", ConfigurationActivity.class);
        assertOpens(main, "Herramientas", ToolsActivity.class);
        // For the default device the Carset button is visible. The device in
        // ldaDriverIsConfirmedWithHisPictureAndAgainAfterAChangeOfDriver has it GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnEfiCarset).getVisibility());
        assertOpens(main, "Carset", CarsetListActivity.class);
    }

    @Test
    public void serverErrorTurnsTheBarRedAndRetryReconnects() throws Exception {
        MainActivity main = Host.launch();
        // The bar is compared by the drawable resource its background was created from, not by
        // colour.
        assertEquals(R.drawable.main_connected, background(main));

        // With the server stopped, a fresh start command on the Global service fails to connect,
        // and a new MainActivity shows the red bar and the retry dialog.
        BackOffice.stop();
        Global.instance.onStartCommand(null, 0, 2);
        MainActivity again = Host.next(MainActivity.class);
        assertEquals(R.drawable.main_disconnected, background(again));
        AlertDialog retry = Host.dialog("Hubo un problema al conectarse al servidor");

        // The server must be running again before the neutral button is pressed, or the retry
        // would fail again. The wait requires both the global error flag cleared and the bar back
        // to connected.
        BackOffice.start();
        retry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.waitFor(() -> !Global.instance.errorConexionServidor && background(again) == R.drawable.main_connected);

        Global.instance.evneVelConnectionLost = true;          // the Locator's alert, while the truck stays assigned
        // Calling the assignment callback directly while the connection-lost flag is set posts
        // notification 0 with the disconnection text.
        again.OnAssignedTowAndDriver("101 - 1234ABC", "Juan (J01)", "");
        Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Alerta de desconexión del servidor EvneVel.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void ldaDriverIsConfirmedWithHisPictureAndAgainAfterAChangeOfDriver() {
        // Changing only the last setTruck argument from 4 to 3 later changes the driver shown from
        // Luis (L04) to Pedro (P03), so that argument picks the driver.
        BackOffice.registerDevice(Host.IMEI, 2);
        BackOffice.setTruck(Host.IMEI, 4, 4);
        MainActivity main = Host.launch();
        // The confirmation dialog appears some time after launch, so the test polls the activity's
        // field until it is set and showing.
        Host.waitFor(() -> main.conductorConfirmDialog != null && main.conductorConfirmDialog.isShowing());
        AlertDialog confirm = main.conductorConfirmDialog;
        // A width of 16 shows that the dialog holds a bitmap decoded for the driver, not a
        // placeholder.
        assertEquals(16, ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.avisoConductorImageView)).getDrawable()).getBitmap().getWidth());
        assertEquals("Luis (L04)", ((TextView) confirm.findViewById(R.id.infoAvisoConductorTextView)).getText().toString());
        assertTrue(((TextView) confirm.findViewById(R.id.infoAvisoGruaTextView)).getText().toString().endsWith("201 - 1111LDA"));
        assertEquals(View.GONE, main.findViewById(R.id.btnEfiCarset).getVisibility());
        // Confirming closes the dialog once the main looper has run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(!confirm.isShowing());

        // After the server changes the driver, the same dialog object is shown again with the new
        // name.
        BackOffice.setTruck(Host.IMEI, 4, 3);
        Host.waitFor(() -> confirm.isShowing()
                && "Pedro (P03)".equals(((TextView) confirm.findViewById(R.id.infoAvisoConductorTextView)).getText().toString()));
        // Refusing the driver sends the user to AssignDeviceActivity. started() scans every queued
        // intent because other screens may have been started before it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(started(main, AssignDeviceActivity.class));
    }

    @Test
    public void navigatorButtonOpensTheAppThePreferenceNames() {
        MainActivity main = Host.launch();
        View button = main.findViewById(R.id.btnNavegador);
        // With the default preference the button opens an intent aimed at the maps package.
        assertEquals("com.google.android.apps.maps", opened(main, button::performClick).getPackage());

        // The second navigator preference opens by a data URI instead of a package.
        Global.instance.preferences.setSygicNavigator();
        assertEquals("http://com.sygic.aura", opened(main, button::performClick).getDataString());

        Global.instance.preferences.setTomTomNavigator();
        // onResume() is called so the button label is refreshed for the third preference, which
        // opens an explicit component class.
        main.onResume();
        assertEquals("Tom Tom", ((TextView) button).getText().toString());
        assertEquals("com.obsatro.mobilenavapp.MobileNavAppActivity", opened(main, button::performClick).getComponent().getClassName());
    }

    @Test
    public void updatesOfferedFromRemoteConfigAndFromTheServerVersion() {
        // A fetched version code of 200 makes the launch show the update offer. Its neutral button
        // opens an http store page, unlike the market URI the configuration screen uses below.
        FirebaseRemoteConfig.setFetchedValue("app_version_code_test", "200");
        MainActivity main = Host.launch();
        AlertDialog offer = Host.dialog(main.getString(R.string.desea_actualizar));
        assertEquals("http://play.google.com/store/apps/details?id=evnevel.com",
                opened(main, offer.getButton(DialogInterface.BUTTON_NEUTRAL)::performClick).getDataString());

        // the installed B.1.1a (135): parts of digits are compared by their value
        BackOffice.setLatestVersion("B.1.1a (99)");
        ConfigurationActivity config = Host.show(ConfigurationActivity.class, new Intent());
        Host.click(config, "Actualizar");
        Host.dialog(config.getString(R.string.not_exist_new_update)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The build in brackets is the same 135, yet the third part 10 against the installed 1
        // makes this version newer.
        BackOffice.setLatestVersion("B.1.10 (135)");
        Host.click(config, "Actualizar");
        Host.dialog(config.getString(R.string.exist_new_update)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A higher first part and build 136 are also newer, and accepting opens the market URI.
        BackOffice.setLatestVersion("C.0.0 (136)");
        Host.click(config, "Actualizar");
        AlertDialog exists = Host.dialog(config.getString(R.string.exist_new_update));
        assertEquals("market://details?id=evnevel.com", opened(config, exists.getButton(DialogInterface.BUTTON_POSITIVE)::performClick).getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPhoneOfAnyDensityIsHeldUpright() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Host.launch().getRequestedOrientation());
    }

    @Test
    public void voiceCommandsOpenTheirScreens() {
        MainActivity main = Host.launch();
        // Voice control is read on resume, so onResume() is needed before the microphone button
        // becomes visible.
        Global.instance.preferences.setVoiceControl(true);
        main.onResume();
        ImageView mic = main.findViewById(R.id.btnMicrofono);
        assertEquals(View.VISIBLE, mic.getVisibility());

        // Each pair gives a spoken phrase and the class name of the screen it must open.
        for (String[] command : new String[][]{{"Servicios", ServiceListActivity.class.getName()},
                {"mensaje nuevo", MessageSendActivity.class.getName()}, {"Mensajes entrantes", MessagesInboxActivity.class.getName()}}) {
            Intent recognize = opened(main, mic::performClick);
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
            // The first result is not a command, so the activity has to search past the first
            // recognised phrase to find the command.
            Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hola", command[0])));
            assertEquals(command[1], opened(main, () -> shadowOf(main).receiveResult(recognize, Activity.RESULT_OK, results)).getComponent().getClassName());
            // After the one expected screen no other activity is queued, so a command starts its
            // screen exactly once.
            assertNull("opened once", shadowOf(main).getNextStartedActivity());
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int background(Activity a) {
        // Returns the resource id the bottom bar's background drawable was created from, which is
        // main_connected or main_disconnected in these tests.
        return shadowOf(a.findViewById(R.id.mainBottomLayout).getBackground()).getCreatedFromResId();
    }

    /**
     * Empties the whole started-activity queue and reports whether any intent in it named the
     * given screen. Intents without a component are skipped.
     */
    private static boolean started(Activity from, Class<?> screen) {
        boolean found = false;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        return found;
    }

    /** The first screen the app opens on this action, once the first position reply has been handled. */
    private static Intent opened(Activity from, Runnable action) {
        // The second position call shows that the reply to the first one has been handled.
        // Anything the startup opened is then dropped before the action runs, so the result is
        // null when the action opens nothing.
        Host.waitFor(() -> BackOffice.calls("ws_posicion").size() >= 2);
        while (shadowOf(from).getNextStartedActivity() != null)
            ;
        action.run();
        Host.idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertOpens(Activity from, String button, Class<?> screen) {
        // The button is found by its visible text, so a change of label breaks this lookup.
        assertEquals(screen.getName(), opened(from, () -> Host.click(from, button)).getComponent().getClassName());
    }
}
