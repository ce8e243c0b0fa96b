/*
 * Covers services pushed by the centre through the app's position polling. A new immediate service
 * is stored, answered, notified with sound and vibration, and opens its status screen. Later
 * updates, state changes and cancellation are applied. The estimate screen's edge cases are
 * covered: a service taken by another device, no current service, no entidad, a refused rejection,
 * and a countdown that must stop with its screen. SVC, svc, dialog, stored and notified are static
 * so the other service test classes can import them. setUp registers the device and its truck, and
 * each test launches the app itself.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A new service from the centre; its update, status change and cancellation, "already accepted" and "in another device". */
@RunWith(RobolectricTestRunner.class)
public class IncomingServiceTest {

    /**
     * The format takes four values: number, company, entidad and business. Its single closing
     * brace at the very end lets callers append fields by replacing "}".
     */
    static final String SVC = "{\"number\":\"%s\",\"company\":\"%s\",\"entidad\":\"%s\",\"business\":\"%s\",\"deferred\":\"INMEDIATO\","
            + "\"vehiclePlate\":\"9999ZZZ\",\"incidentGPSPositionX\":\"-3.7000\",\"incidentGPSPositionY\":\"40.4700\","
            + "\"destineAddress\":\"C/ Mayor 1, 2, Madrid, Madrid\",\"contactTelephone\":\"600000000\"}";

    public static String svc(String number, String company) {
        // The company string fills company, entidad and business alike.
        return String.format(SVC, number, company, company, company);
    }

    @Before
    public void setUp() {
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 1);
        BackOffice.setTruck(Host.IMEI, 1, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The shown alert dialog whose message contains the text, or null. */
    public static AlertDialog dialog(String text) {
        // Only AlertDialogs still showing are matched. String.valueOf turns a null message into
        // "null", so contains never fails on it, and the first match is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
                return (AlertDialog) d;
        return null;
    }

    /** The service as stored in the app's database, or null. */
    static CService stored(int id) {
        try {
            // Database errors are rethrown as AssertionError, so the helper can be used inside
            // waitFor lambdas.
            return Global.business().localDB.servicios.select(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean notified(String text) {
        // Returns true if any posted notification's EXTRA_TEXT contains the text. String.valueOf
        // keeps a missing text from failing the check.
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                return true;
        return false;
    }

    @Test
    public void newServiceIsStoredAnsweredNotifiedAndOpensTheStatusScreen() throws Exception {
        // Gives the shadow media player a 3000 ms media info for any source, so the alarm sound
        // can be played.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Host.launch();
        // Waiting for loaded bases and a first poll means the new service is picked up on a later
        // poll.
        Host.waitFor(() -> !Global.business().getBases().isEmpty() && !BackOffice.calls("ws_posicion").isEmpty());
        int id = BackOffice.newService(svc("MAP-77", "MAPFRE"), Host.IMEI);   // in the next poll, alone
        // The server state "l" shows the app answered the service, and a dialog naming it must be
        // up.
        Host.waitFor(() -> "l".equals(BackOffice.serviceState(id)) && dialog("MAP-77") != null);
        CService s = Global.business().getServices().get(id);
        assertEquals(ServiceState.received.getValue(), s.state);
        assertEquals(1, s.idBase);                                 // Base Madrid Norte, the nearest
        assertEquals("MAP-77", stored(id).number);
        Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Servicio MAP-77 de MAPFRE", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(3, n.actions.length);                         // posted by EfiActivity.showNotification
        assertEquals(2000, shadowOf(Host.app().getSystemService(Vibrator.class)).getMilliseconds());   // the alarm played
        // Tapping the notification opens the service list.
        assertEquals(ServiceListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        AlertDialog d = dialog("Servicio MAP-77 de MAPFRE");
        assertEquals("Ver servicio", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled Ver servicio, opens the status screen with this service
        // current.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.next(ServiceStatusActivity.class);
        assertEquals(id, Global.business().currentService.id);
    }

    @Test
    public void updateStatusChangeAndCancellationFromTheCentre() throws Exception {
        Host.launch();
        int id = BackOffice.newService(svc("MAP-78", "MAPFRE"), Host.IMEI);
        Host.waitFor(() -> "l".equals(BackOffice.serviceState(id)));
        // The update changes phone and address. The app stores both, confirms through
        // ws_confirm_update and then tells the driver in a dialog.
        BackOffice.updateService(id, "{\"contactTelephone\":\"699111222\",\"address\":\"Calle Nueva 5\"}");
        Host.waitFor(() -> "Calle Nueva 5".equals(stored(id).address) && !BackOffice.calls("ws_confirm_update").isEmpty());
        assertEquals("699111222", Global.business().getServices().get(id).contactTelephone);
        Host.waitFor(() -> dialog("El servicio se ha actualizado.") != null);

        // State 'i' becomes started in memory and in the database. It is announced both by dialog
        // and by notification.
        BackOffice.changeState(id, 'i');
        Host.waitFor(() -> Global.business().getServices().get(id).state == ServiceState.started.getValue()
                && dialog("Servicio MAP-78: Iniciado") != null);
        assertTrue(notified("Servicio MAP-78: Iniciado"));
        assertEquals(ServiceState.started.getValue(), stored(id).state);
        assertTrue(BackOffice.calls("ws_service_to_tecofisa").isEmpty());   // not a Tecofisa collaborator

        // Cancellation removes the service from memory and from the database, and shows an Anulado
        // dialog.
        BackOffice.cancel(id);
        Host.waitFor(() -> !Global.business().getServices().containsKey(id) && stored(id) == null && dialog("Servicio MAP-78: Anulado") != null);
        AlertDialog d = dialog("Servicio MAP-78: Anulado");
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());   // no "Ver servicio" when cancelled
    }

    @Test
    public void estimateAlreadyAcceptedByAnotherDevice() throws Exception {
        Host.launch();
        // The estimate is offered to this device and also to DEVICE-B.
        int id = BackOffice.offerEstimate(svc("MAP-79", "MAPFRE"), Host.IMEI, "DEVICE-B");
        Host.waitFor(() -> Global.business().getServices().containsKey(id));
        Global.business().currentService = Global.business().getServices().get(id);
        AutomaticServiceActivity a = Host.show(AutomaticServiceActivity.class, new Intent(Host.app(), AutomaticServiceActivity.class));
        int polls = BackOffice.calls("ws_posicion").size();
        Host.waitFor(() -> BackOffice.calls("ws_posicion").size() > polls);   // just polled: the next one is seconds away
        // The other device takes the service between polls, so it is the accept that finds out.
        BackOffice.assign(id, "DEVICE-B");
        ((EditText) a.findViewById(R.id.txtStimatedTime)).setText("20");
        a.findViewById(R.id.btnAccept).performClick();
        // Both dialogs must appear: one saying the service was already accepted, and one naming
        // its id as assigned to another device.
        Host.waitFor(() -> dialog("El servicio MAP-79 ya fue aceptado.") != null
                && dialog("El servicio " + id + " está asignado a otro dispositivo.") != null);
        // The service is dropped locally, while the server keeps DEVICE-B as its device.
        assertFalse(Global.business().getServices().containsKey(id));
        assertNull(stored(id));
        assertEquals("DEVICE-B", BackOffice.serviceDevice(id));
    }

    @Test
    public void theEstimateScreenClosesWithoutAService() {
        Host.launch();
        // With no current service, the estimate screen finishes as soon as it is shown.
        Global.business().currentService = null;
        assertTrue(Host.show(AutomaticServiceActivity.class, new Intent(Host.app(), AutomaticServiceActivity.class)).isFinishing());
    }

    /** A service without entity is estimated as any other. */
    @Test
    public void anEstimateWithoutEntityIsAccepted() {
        Host.launch();
        int id = BackOffice.offerEstimate(svc("MAP-80", "MAPFRE"), Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().containsKey(id));
        (Global.business().currentService = Global.business().getServices().get(id)).entidad = null;
        AutomaticServiceActivity a = Host.show(AutomaticServiceActivity.class, new Intent(Host.app(), AutomaticServiceActivity.class));
        ((EditText) a.findViewById(R.id.txtStimatedTime)).setText("20");
        a.findViewById(R.id.btnAccept).performClick();
        Host.waitFor(() -> BackOffice.acceptance(id) != null && a.isFinishing());
    }

    /** A rejection the centre refuses is told, and the service stays on screen to be answered. */
    @Test
    public void aRefusedRejectionIsToldAndTheEstimateStays() {
        Host.launch();
        CService unknown = Global.business().currentService = new CService();   // one the centre does not know
        // Id 999 in the stimate state gives the rejection a service to name.
        unknown.id = 999;
        unknown.state = ServiceState.stimate.getValue();
        AutomaticServiceActivity a = Host.show(AutomaticServiceActivity.class, new Intent(Host.app(), AutomaticServiceActivity.class));
        ((Spinner) a.findViewById(R.id.spinnerRejectMotives)).setSelection(1);
        a.findViewById(R.id.btnReject).performClick();
        Host.dialog(a.getString(R.string.reject_ask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = a.getString(R.string.error_servidor);
        // Waiting for either outcome means a wrong close ends the wait too, instead of timing out.
        // The assertion then requires the screen to stay open after the error toast.
        Host.waitFor(() -> a.isFinishing() || error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    /** The countdown of an estimate ends with its screen. */
    @Test
    public void theCountdownEndsWithItsScreen() throws Exception {
        Host.launch();
        // This dateAssign uses the yyyy-MM-dd HH:mm:ss pattern, unlike the day-first pattern in
        // the estimate tests.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int id = BackOffice.offerEstimate(svc("PEL-81", "PELAYO").replace("}", ",\"dateAssign\":\"" + now + "\"}"), Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().containsKey(id));
        Global.business().currentService = Global.business().getServices().get(id);
        // Built with a controller so the screen can be taken through pause, stop and destroy.
        ActivityController<AutomaticServiceActivity> screen = Robolectric.buildActivity(AutomaticServiceActivity.class).setup();
        TextView countdown = screen.get().findViewById(R.id.textViewCuentaAtras);
        // The countdown has ticked at least once before the screen is destroyed.
        Host.waitFor(() -> countdown.getText().length() > 0);
        screen.pause().stop().destroy();
        // The text is cleared after destroy. After a 1.5 s sleep and a run of pending tasks, a
        // countdown still running would have written to it again.
        countdown.setText("");
        Thread.sleep(1500);
        Host.idle();
        assertEquals("", countdown.getText().toString());
    }
}
