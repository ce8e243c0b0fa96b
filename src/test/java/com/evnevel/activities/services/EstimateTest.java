/*
 * Exercises estimates. Services the centre offers for an estimate arrive in the stimate state and
 * can be listed. They are opened in AutomaticServiceActivity and answered with minutes to accept
 * or a reason to reject. Minutes are checked against per-company bounds, and a countdown runs for
 * services carrying a dateAssign. setUp registers the device at base 1 with a truck, which is why
 * acceptances report id_base 1. The helpers build a service assigned some minutes ago, wait for an
 * offered service to reach the app, make a service current and show its screen, and collect the
 * refusal message an entered number produces.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.IncomingServiceTest.dialog;
import static com.evnevel.activities.services.IncomingServiceTest.notified;
import static com.evnevel.activities.services.IncomingServiceTest.svc;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Services offered to estimate; AutomaticServiceActivity: accept with minutes, reject with a reason, the countdown; the estimate bounds. */
@RunWith(RobolectricTestRunner.class)
public class EstimateTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        // Registering the device and its truck gives the app base 1, and acceptances send that as
        // id_base.
        BackOffice.registerDevice(Host.IMEI, 1);
        BackOffice.setTruck(Host.IMEI, 1, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    static String pelayo(String number, int minutesAgo) {
        // minutesAgo is multiplied by a long, so large values cannot overflow int. For example, 5
        // gives a dateAssign 300000 ms before now, formatted dd/MM/yyyy HH:mm:ss.
        String when = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // The service JSON has a single closing brace at its end, so replacing it appends
        // dateAssign inside the object.
        return svc(number, "PELAYO").replace("}", ",\"dateAssign\":\"" + when + "\"}");
    }

    static int offer(String json) {
        int id = BackOffice.offerEstimate(json, Host.IMEI);
        // The offer reaches the app only on a later poll, so the id is returned only once the app
        // holds the service.
        Host.waitFor(() -> Global.business().getServices().containsKey(id));
        return id;
    }

    static AutomaticServiceActivity open(int id) {
        // The screen reads the current service, and with none set it finishes straight away.
        Global.business().currentService = Global.business().getServices().get(id);
        return Host.show(AutomaticServiceActivity.class, new Intent(Host.app(), AutomaticServiceActivity.class));
    }

    static String estimate(AutomaticServiceActivity a, String minutes) {
        ((EditText) a.findViewById(R.id.txtStimatedTime)).setText(minutes);
        a.findViewById(R.id.btnAccept).performClick();
        Host.idle();
        // The latest alert is the refusal of the entered minutes. It is dismissed so it does not
        // stay over the screen for the next entry, and its message is returned.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.dismiss();
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void offeredServiceIsListedThenAcceptedWithMinutes() throws Exception {
        Host.launch();
        int id = offer(svc("MAP-80", "MAPFRE"));
        assertEquals(ServiceState.stimate.getValue(), Global.business().getServices().get(id).state);
        Host.waitFor(() -> notified("Se han recibido servicios por estimar"));
        ServiceListActivity list = Host.next(ServiceListActivity.class);
        assertTrue(ShadowToast.showedToast("Hay servicios por estimar."));
        ListView lv = list.findViewById(R.id.lwServices);
        // The list may hold other services, so the offered one is found by id before its row is
        // clicked.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((CService) lv.getAdapter().getItem(i)).id == id)
                lv.performItemClick(null, i, 0);
        AutomaticServiceActivity a = Host.next(AutomaticServiceActivity.class);
        ((EditText) a.findViewById(R.id.txtStimatedTime)).setText("25");
        a.findViewById(R.id.btnAccept).performClick();
        // Accepting closes the screen. The server records the minutes, base 1 and state "p".
        // Locally the service becomes pending with stimatedTime "25" and is no longer current.
        Host.waitFor(a::isFinishing);
        assertEquals("25", BackOffice.acceptance(id).get("tiempo"));
        assertEquals("1", BackOffice.acceptance(id).get("id_base"));
        assertEquals("p", BackOffice.serviceState(id));
        CService s = Global.business().getServices().get(id);
        assertEquals(ServiceState.pending.getValue(), s.state);
        assertEquals("25", s.stimatedTime);
        assertNull(Global.business().currentService);
    }

    @Test
    public void axaServiceIsRejectedWithAReasonFromTheCentre() throws Exception {
        Host.launch();
        // Two extra fields are appended; the arrival time of 30 must prefill the minutes field.
        int id = offer(svc("AXA-81", "AXA Asistencia").replace("}", ",\"codColaborador\":\"COL123\",\"axaTiempoLlegada\":\"30\"}"));
        AutomaticServiceActivity a = open(id);
        Spinner reasons = a.findViewById(R.id.spinnerRejectMotives);
        // The reject reasons come from the centre asynchronously. The test waits for three
        // entries, and the entry at index 1 is the one chosen.
        Host.waitFor(() -> reasons.getAdapter().getCount() == 3);
        assertEquals("Fuera de zona", reasons.getAdapter().getItem(1));
        assertEquals("30", ((EditText) a.findViewById(R.id.txtStimatedTime)).getText().toString());
        reasons.setSelection(1);
        a.findViewById(R.id.btnReject).performClick();
        Host.idle();
        dialog("¿Desea rechazar el servicio?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(a::isFinishing);
        // After confirming, the server holds the chosen reason and state "0", and the local
        // service is rejected.
        assertEquals("Fuera de zona", BackOffice.rejection(id));
        assertEquals("0", BackOffice.serviceState(id));
        assertEquals(ServiceState.rejected.getValue(), Global.business().getServices().get(id).state);
    }

    @Test
    public void pelayoCountdownAndExpiredEstimateDeleted() throws Exception {
        Host.launch();
        int running = offer(pelayo("PEL-82", 0));
        AutomaticServiceActivity a = open(running);
        TextView countdown = a.findViewById(R.id.textViewCuentaAtras);
        // For a service assigned just now, the countdown soon reads a value starting 00:01: and is
        // visible.
        Host.waitFor(() -> countdown.getText().toString().startsWith("00:01:"));
        assertEquals(View.VISIBLE, countdown.getVisibility());

        // A service assigned five minutes ago has already expired. Its countdown shows 00:00:00,
        // Accept is hidden, and the reject button becomes Eliminar.
        int expired = offer(pelayo("PEL-83", 5));
        AutomaticServiceActivity b = open(expired);
        Button reject = b.findViewById(R.id.btnReject);
        Host.waitFor(() -> "Eliminar".equals(reject.getText().toString()));
        assertEquals("00:00:00", ((TextView) b.findViewById(R.id.textViewCuentaAtras)).getText().toString());
        assertEquals(View.INVISIBLE, b.findViewById(R.id.btnAccept).getVisibility());
        reject.performClick();
        Host.idle();
        // Deleting asks whether to delete the service's photos. Confirming finishes the screen and
        // removes the service's database row.
        dialog("¿Desea borrar las fotos del servicio?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(b.isFinishing());
        assertNull(Global.business().localDB.servicios.select(expired));
        // At least two more polls must pass, the second one wholly after the deletion. The centre
        // still offers the service on those polls, yet it must not come back into memory.
        int polls = BackOffice.calls("ws_posicion").size();
        Host.waitFor(() -> BackOffice.calls("ws_posicion").size() > polls + 1, 40);   // the centre still offers it
        assertFalse(Global.business().getServices().containsKey(expired));
    }

    @Test
    public void estimateMinutesWithinTheCompanyBounds() throws Exception {
        Host.launch();
        int race = offer(svc("RACE-84", "RACE"));
        AutomaticServiceActivity a = open(race);
        // Each out-of-range entry returns its own message. 0 is refused as not positive, 4 as
        // below 5 and 91 as above 90, and nothing is sent to the server.
        assertEquals("El tiempo estimado debe ser mayor que 0.", estimate(a, "0"));
        assertEquals("El tiempo de estimación no puede ser inferior a 5 minutos", estimate(a, "4"));
        assertEquals("El tiempo de estimación no puede ser superior a 90 minutos", estimate(a, "91"));
        assertNull(BackOffice.acceptance(race));
        ((EditText) a.findViewById(R.id.txtStimatedTime)).setText("90");
        a.findViewById(R.id.btnAccept).performClick();
        Host.waitFor(a::isFinishing);
        assertEquals("90", BackOffice.acceptance(race).get("tiempo"));

        int pel = offer(pelayo("PEL-85", 0));
        AutomaticServiceActivity b = open(pel);
        // For the service with a dateAssign, 31 minutes needs a delay reason. Selecting entry 1
        // sends "Tráfico" as motivodemora along with the minutes.
        assertEquals("Indique el motivo del retraso.", estimate(b, "31"));
        ((Spinner) b.findViewById(R.id.spinnerDelayMotives)).setSelection(1);
        ((EditText) b.findViewById(R.id.txtStimatedTime)).setText("31");
        b.findViewById(R.id.btnAccept).performClick();
        Host.waitFor(b::isFinishing);
        assertEquals("31", BackOffice.acceptance(pel).get("tiempo"));
        assertEquals("Tráfico", BackOffice.acceptance(pel).get("motivodemora"));
    }
}
