/*
 * Checks the OBD-II diagnosis screens with an Elm327Adapter built with the trouble codes it will
 * report (none when it has no arguments) and against BackOffice. diagnosis() launches the app,
 * creates a manual service, waits until the device holds it as received, makes it current and
 * builds ShowErrorsActivity. The tests then wait for the read, erase and read-again run. They
 * check the code rows, the verdict text, the stored result code, the emailed report, the saved
 * diagnosis of a finalized service, descriptions while offline, a missing adapter, and leaving the
 * screen during a connection attempt. Screens that start background work are destroyed inside the
 * test so that work does not reach the next one.
 */
package com.evnevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.services.IncomingServiceTest;
import com.evnevel.activities.services.ServiceActivity;
import com.evnevel.activities.ui.MultiLineListviewItem;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Elm327Adapter;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The OBD-II diagnosis over Bluetooth with the ELM327, the saved diagnosis and ErrorActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShowErrorsTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static String row(ListView list, int position) {
        // Joins the two texts of a row with a space. The placeholder row therefore reads " No hay
        // errores", with an empty first text.
        MultiLineListviewItem item = (MultiLineListviewItem) list.getAdapter().getItem(position);
        return item.getText1() + " " + item.getText2();
    }

    /** Opens the diagnosis of a manual service the device holds. */
    private static ActivityController<ShowErrorsActivity> diagnosis() {
        Host.launch();
        // The service is created as manual (manual:1), which gives the screen the email tab used
        // in diagnosisOverBluetooth.
        int id = BackOffice.newService("{\"number\":\"MAP-17\",\"company\":\"MAPFRE\",\"manual\":1}", Host.IMEI);
        // The service reaches the device asynchronously, so the test waits until it exists and is
        // in the received state before using it.
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        // ShowErrorsActivity works on the current service, so it must be set before the activity
        // is built.
        Global.business().currentService = Global.business().getServices().get(id);
        // setup() runs create, start and resume, which starts the diagnosis run at once.
        ActivityController<ShowErrorsActivity> screen = Robolectric.buildActivity(ShowErrorsActivity.class).setup();
        Host.idle();
        return screen;
    }

    @Test
    public void diagnosisOverBluetooth() throws Exception {
        // The adapter is created before launch and reports two stored codes.
        Elm327Adapter adapter = new Elm327Adapter("P0300", "P0420");
        Host.launch();
        int id = BackOffice.newService("{\"number\":\"MAP-17\",\"company\":\"MAPFRE\",\"manual\":1}", Host.IMEI);
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        CService service = Global.business().currentService = Global.business().getServices().get(id);
        ServiceActivity hub = Host.show(ServiceActivity.class, new Intent(Host.app(), ServiceActivity.class));

        // While the service is not finalized, the diagnosis button opens the live
        // ShowErrorsActivity.
        hub.onClickDiag(null);
        ShowErrorsActivity diagnosis = Host.next(ShowErrorsActivity.class);
        Host.waitFor(() -> adapter.commands().contains("ATDPN"));           // connected, protocol found
        TextView verdict = diagnosis.findViewById(R.id.lblContinuar);
        Host.waitFor(() -> verdict.getVisibility() == View.VISIBLE);       // read, erased, read again
        ListView before = diagnosis.findViewById(R.id.lwShowDatas);
        // Both reported codes are listed in the first list, each with its Spanish description.
        assertEquals(2, before.getAdapter().getCount());
        assertEquals("P0300 Fallo de encendido aleatorio o múltiple", row(before, 0));
        assertEquals("P0420 Eficiencia del catalizador por debajo del umbral", row(before, 1));
        // The adapter holds no codes after the run, so the erase command reached it.
        assertTrue(adapter.troubleCodes().isEmpty());
        // The last three commands are read codes, erase codes and read again, in that order.
        assertEquals(Arrays.asList("03", "04", "03"), adapter.commands().subList(adapter.commands().size() - 3, adapter.commands().size()));
        assertEquals("La avería NO requiere reparación para poder continuar la marcha del vehículo.", verdict.getText().toString());
        // The screen stores the result code of the last diagnosis on Global.
        assertEquals("D8", Global.instance.resultadoUltimaDiagnosis);

        // a tapped code shows its advice
        before.performItemClick(null, 0, 0);
        // Tapping the first row opens ErrorActivity with the cause and the verdict for that code.
        ErrorActivity error = Host.next(ErrorActivity.class);
        assertEquals("Bujías o bobinas defectuosas", ((EditText) error.findViewById(R.id.txtCausa)).getText().toString());
        assertEquals("La avería requiere reparación para poder continuar la marcha del vehículo y es posible la reparación in-situ.",
                ((TextView) error.findViewById(R.id.lblContinuar)).getText().toString());

        // the email tab of a manual service
        ((EditText) diagnosis.findViewById(R.id.txtEmail1)).setText("taller@cliente.example");
        ((EditText) diagnosis.findViewById(R.id.txtEmail2)).setText("taller@cliente.example");
        // The same address is typed in both email fields before sending, and the report is then
        // sent through ws_send_diagnosis_report_server.
        diagnosis.onClickSend(null);
        Host.waitFor(() -> !BackOffice.calls("ws_send_diagnosis_report_server").isEmpty());
        Map<String, String> sent = BackOffice.calls("ws_send_diagnosis_report_server").get(0);
        assertEquals("taller@cliente.example", sent.get("email"));
        // The report body is passed as the failure message, so a missing code shows what was sent.
        assertTrue(sent.get("diagnosis"), sent.get("diagnosis").contains("P0420"));

        // once the service is finalized the hub shows the kept diagnosis
        service.state = ServiceState.finalized.getValue();
        // Once the state is finalized, the same button opens ShowSavedErrorsActivity with the kept
        // diagnosis instead of starting a new one.
        hub.onClickDiag(null);
        ShowSavedErrorsActivity saved = Host.next(ShowSavedErrorsActivity.class);
        ListView kept = saved.findViewById(R.id.lwShowDatas);
        assertEquals(2, kept.getAdapter().getCount());
        assertEquals("P0420 Eficiencia del catalizador por debajo del umbral", row(kept, 1));
        assertEquals("La avería requiere reparación para poder continuar la marcha del vehículo pero NO es posible la reparación in-situ. Traslade el vehículo al taller más cercano.",
                ((TextView) saved.findViewById(R.id.lblContinuar)).getText().toString());
        // The second kept row opens ErrorActivity for P0420.
        kept.performItemClick(null, 1, 1);
        assertEquals("P0420", ((EditText) Host.next(ErrorActivity.class).findViewById(R.id.txtCodigo)).getText().toString());
    }

    @Test
    public void vehicleWithoutCodes() throws Exception {
        // With no codes configured the adapter answers that it has no data.
        Elm327Adapter adapter = new Elm327Adapter();
        ActivityController<ShowErrorsActivity> screen = diagnosis();
        ListView before = screen.get().findViewById(R.id.lwShowDatas);
        // The run counts as over only when a row is listed and a result code is stored.
        Host.waitFor(() -> before.getAdapter().getCount() > 0 && !Global.instance.resultadoUltimaDiagnosis.isEmpty(), 90);
        // NO DATA ends the run: nothing to erase
        assertEquals("D3", Global.instance.resultadoUltimaDiagnosis);
        // No erase command is sent when there was nothing to read.
        assertFalse(adapter.commands().contains("04"));
        assertEquals(" No hay errores", row(before, 0));
        before.performItemClick(null, 0, 0);                                // the placeholder row opens nothing
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // leaving the screen releases the adapter
        screen.pause().stop().destroy();
        // Destroying the screen must disconnect the adapter.
        assertFalse(adapter.connected());
    }

    @Test
    public void diagnosisOffline() throws Exception {
        // The instance is not kept, because this test checks only what the screen shows.
        new Elm327Adapter("P0300");
        ActivityController<ShowErrorsActivity> screen = diagnosis();
        // The network is removed after the screen has started, so the code description cannot be
        // fetched and the row shows the unavailable text.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TextView verdict = screen.get().findViewById(R.id.lblContinuar);
        Host.waitFor(() -> verdict.getVisibility() == View.VISIBLE, 90);   // read, erased, read again
        assertEquals("P0300 Descripción no disponible", row(screen.get().findViewById(R.id.lwShowDatas), 0));
        // The second list holds the read-again result, which is empty after the erase.
        ListView after = screen.get().findViewById(R.id.lwShowDatas2);
        assertEquals(" No hay errores", row(after, 0));
        after.performItemClick(null, 0, 0);                                 // the placeholder row opens nothing
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        screen.pause().stop().destroy();                                    // its watchdog ends with it, not in the next test
    }

    @Test
    public void noAdapterPaired() throws Exception {
        // No Elm327Adapter is created in this test, so the connection fails and the screen shows
        // its message.
        diagnosis();
        Host.dialog("No se pudo conectar con el vehículo.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed connection stores its own result code.
        assertEquals("D2", Global.instance.resultadoUltimaDiagnosis);
        // past the watchdog's 60 s limit no second message comes
        long end = System.currentTimeMillis() + 70000;
        // The test waits in real time past the end value set above, with a wait limit larger than
        // that period.
        Host.waitFor(() -> System.currentTimeMillis() > end, 80);
        // No dialog containing the not-responding text may appear after the first message has been
        // dismissed.
        assertNull(IncomingServiceTest.dialog("no responde"));
    }

    @Test
    public void leavingWhileConnectingThrowsNothingAndShowsNothing() throws Exception {
        // The connection retries run on other threads, so uncaught exceptions are collected
        // through the default handler, not from the test thread.
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            ActivityController<ShowErrorsActivity> screen = diagnosis();              // no adapter paired: it retries
            // Back is pressed and the screen destroyed while the retries are still running.
            screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.pause().stop().destroy();
            long end = System.currentTimeMillis() + 10000;                          // past the three attempts
            Host.waitFor(() -> System.currentTimeMillis() > end, 15);
            // Nothing thrown on any thread during the retries is allowed.
            assertEquals(Collections.emptyList(), thrown);
            assertNull(IncomingServiceTest.dialog(Host.app().getString(R.string.dallevan_not_conected)));   // no message of the left screen
            assertNull(IncomingServiceTest.dialog(Host.app().getString(R.string.dallevan_not_respond)));
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests keep
            // normal crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
