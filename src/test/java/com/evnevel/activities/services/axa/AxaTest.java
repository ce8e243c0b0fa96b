/*
 * Covers each AXA-only action: closing on the web, notes, date changes, extra km, phone codes,
 * cancels, rejections, automatic arrival and the TripleA timeout. Most tests follow one path. hold
 * gives the device a service in a state, status launches the app onto that service's status
 * screen, and an AXA activity is driven. The test then checks both the dialog text shown (dialog)
 * and the parameters recorded for the back-office operation (call). press answers the latest alert
 * and idles, so its handlers run before the next check. tearDown restores the remote-config
 * distance and geocoder addresses that some tests change.
 */
package com.evnevel.activities.services.axa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.activities.services.ServiceActivity;
import com.evnevel.activities.services.ServiceStatusActivity;
import com.evnevel.business.CService;
import com.evnevel.comunication.firebase.NotificationsMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import evnevel.com.R;
import host.DeviceGeocoder;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AxaTest {

    /**
     * The service id used by most tests; it appears as the string "1002" in the expected request
     * parameters.
     */
    private static final int AXA = 1002;
    /**
     * Remote-config key for the automatic-arrival distance. Only automaticArrival raises it, and
     * tearDown puts it back to "0".
     */
    private static final String DISTANCE = "axa_distancia_llegada_automatica";

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
        FirebaseRemoteConfig.setFetchedValue(DISTANCE, "0");
        DeviceGeocoder.setAddresses();
    }

    /** The back office gives the device that service, in that state. */
    private static void hold(int id, char state) {
        // The assignment comes before the state change, and status calls this before Host.launch,
        // so the app starts with the service already held in that state.
        BackOffice.assign(id, Host.IMEI);
        BackOffice.changeState(id, state);
    }

    /** The status screen of the AXA service, given to the device in that state. */
    private static ServiceStatusActivity status(char state) {
        hold(AXA, state);
        // openService returns the service's hub screen on the launched app; its status action
        // starts ServiceStatusActivity, which Host.next then picks up.
        Host.openService(Host.launch(), AXA).onClickStatus(null);
        return Host.next(ServiceStatusActivity.class);
    }

    private static CService service() {
        // Returns null once the service has been removed locally, which the cancel, reject and
        // timeout tests rely on.
        return Global.business().getServices().get(AXA);
    }

    /** The message of the dialog on screen, or "". */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when there is no dialog, it was dismissed, or it has no message. The waitFor
        // lambdas can then call equals or contains on the result without a null check.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    private static void press(int button) {
        // This always acts on the latest alert, so a test may press only when the expected dialog
        // is the newest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    /** Waits for the back office to get that operation, and checks its parameters (name, value, ...). */
    private static void call(String op, String... expected) {
        Host.waitFor(() -> !BackOffice.calls(op).isEmpty());
        // Only the first recorded call of that operation is checked; any later ones are ignored.
        Map<String, String> c = BackOffice.calls(op).get(0);
        // expected is read in name/value pairs and must have an even length. For example,
        // ("idServicio","1002") asserts that c.get("idServicio") equals "1002".
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(op + " " + expected[i], expected[i + 1], c.get(expected[i]));
    }

    private static void knowAlcobendas() {
        // These fields come back in the extra-km dialogs as "Alcobendas, Madrid, " and
        // "Coordenadas: 40.5475, -3.642".
        Address a = new Address(new Locale("es", "ES"));
        a.setLocality("Alcobendas");
        a.setSubAdminArea("Madrid");
        a.setCountryName("España");
        a.setLatitude(40.5475);
        a.setLongitude(-3.642);
        DeviceGeocoder.setAddresses(a);
    }

    /** A finalized AXA service is closed on AXA's page, with a session token, while the back office does not have it closed. */
    @Test
    public void closeOnTheWeb() {
        // Service 1004 is held in state 'f'. Its page URL must carry registro AXAREG779 and a
        // 32-character hex token.
        hold(1004, 'f');
        ServiceActivity hub = Host.openService(Host.launch(), 1004);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btnFinalizeAxaSpain).getVisibility());
        hub.onClickFinalizeAxaSpain(null);
        WebView web = Host.next(FinalizeAxaSpainActivity.class).findViewById(R.id.webView1);
        Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:8080/frontend/cerrarAxa/\\?registro=AXAREG779&token=[0-9a-f]{32}"));
        // The first attempt asks ws_service_is_closed for service 1004 and still opens the page.
        // After closeAxaService, the second attempt must end in the toast instead.
        call("ws_service_is_closed", "idServicio", "1004");
        BackOffice.closeAxaService(1004);
        hub.onResume();                                // back on the service's screen
        hub.onClickFinalizeAxaSpain(null);
        Host.waitFor(() -> "El servicio ya está cerrado".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A note from the status screen reaches AXA (ws_add_note) with the service's policy and collaborator code. */
    @Test
    public void addNote() {
        ServiceStatusActivity status = status('i');
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnAxaNota).getVisibility());
        status.onClickAxaNote(null);
        AxaAddNoteActivity note = Host.next(AxaAddNoteActivity.class);
        ((EditText) note.findViewById(R.id.tituloNotaEditText)).setText("Llegada");
        ((EditText) note.findViewById(R.id.txtText)).setText("Cliente avisado");
        note.onClickSendNotaAxa(null);
        Host.waitFor(() -> dialog().equals("Nota enviada correctamente a AXA"));
        // The title and text come from the form, while nombre_colab2 AXAREG778 and cod_colab
        // COL123 come from the service's own data.
        call("ws_add_note", "idServicio", "1002", "nombre_colab2", "AXAREG778", "cod_colab", "COL123", "titulo", "Llegada", "texto", "Cliente avisado");
    }

    /** An accepted AXA service's intervention date: a deferred one needs a reason; the change is sent (ws_axa_change_date) and saved to the service. */
    @Test
    public void changeInterventionDate() {
        ServiceStatusActivity status = status('1');
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnAxaCambioFecha).getVisibility());
        status.onClickAxaCambioFecha(null);
        AxaCambioFechaActivity screen = Host.next(AxaCambioFechaActivity.class);
        // The intervention type starts as DIFERIDO, so the reason check below applies before
        // anything is sent.
        assertEquals("DIFERIDO", ((Spinner) screen.findViewById(R.id.spinnerTipoIntervencion)).getSelectedItem());
        ((Spinner) screen.findViewById(R.id.horaSpinner)).setSelection(12);
        screen.onClickEnviarCambioFechaAxa(null);
        // With no reason entered, the send is refused with a dialog and no request; press closes
        // it before the reason is typed.
        assertEquals("Tienes que indicar un motivo", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) screen.findViewById(R.id.motivoEditText)).setText("Cliente ausente");
        screen.onClickEnviarCambioFechaAxa(null);
        screen.onResume();                             // the screen locks and comes back while the request runs
        Host.waitFor(() -> dialog().equals("Cambio de fecha enviado correctamente a AXA"));
        // The expected date is tomorrow, computed from the clock at run time. It is sent as
        // dd/MM/yyyy in "fecha" and as yyyyMMdd plus "T123000" in "fecha_hora".
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        String day = new SimpleDateFormat("dd/MM/yyyy").format(tomorrow);
        call("ws_axa_change_date", "idServicio", "1002", "nro_poliza", "AXAREG778", "cuenta_canal", "COL123", "motivo", "Cliente ausente",
                "fecha", day, "hora", "12:30:00", "fecha_hora", new SimpleDateFormat("yyyyMMdd").format(tomorrow) + "T123000",
                "tipo_intervencion", "DIFERIDO");
        // The date, hour and type that were sent are also stored on the service.
        assertEquals(day + " 12:30:00 DIFERIDO", service().deferredDateTime + " " + service().deferred);
    }

    /** Extra km from a located AXA service: the locality is geocoded, then ws_notify_communication leaves the request PENDIENTE. */
    @Test
    public void requestExtraKm() {
        knowAlcobendas();
        ServiceStatusActivity status = status('e');
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnAxaKm).getVisibility());
        status.onClickAxaExtraKm(null);
        AxaRequestExtraKmActivity km = Host.next(AxaRequestExtraKmActivity.class);
        // The km and locality fields are set directly on the activity's views rather than found by
        // id.
        km.numKmTextView.setText("40");
        km.localidadTextView.setText("Alcobendas");
        km.onClickSendKmAxa(null);
        Host.waitFor(() -> dialog().contains("Coordenadas: 40.5475, -3.642"));
        // The confirmation text is pinned exactly, including the trailing ", " after the sub-admin
        // area and the geocoded coordinates.
        assertEquals("Km solicitados: 40\nLocalidad: Alcobendas, Madrid, \nCoordenadas: 40.5475, -3.642", dialog());
        // The neutral button is the one that confirms the request; the geocoded locality then goes
        // out as respuesta2.
        press(DialogInterface.BUTTON_NEUTRAL);
        Host.waitFor(() -> dialog().equals("Solicitud enviada correctamente a AXA"));
        call("ws_notify_communication", "nrotel", Host.IMEI, "idServicio", "1002", "expediente", "AXA-1002", "respuesta1", "40",
                "respuesta2", "Alcobendas", "respuesta3", "1");
        // After sending, the request state reads PENDIENTE, and the geocoded locality and latitude
        // are saved on the service.
        assertEquals("PENDIENTE Alcobendas 40.5475", service().estadoSolicitudKm + " " + service().poblacionAxa + " " + service().poblacionAxaLatitud);
    }

    /** The phone authorisation code goes with the service's km and the geocoded destination (ws_notify_communication_manual); the request is ACEPTADO_TFNO. */
    @Test
    public void sendPhoneCode() {
        knowAlcobendas();
        ServiceStatusActivity status = status('e');
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnAxaCodigoKm).getVisibility());
        status.onClickAxaCodeExtraKm(null);
        AxaSendCodeForExtraKmActivity code = Host.next(AxaSendCodeForExtraKmActivity.class);
        // The km field comes prefilled with "25" from the service, and that value is what is sent
        // as "km".
        assertEquals("25", code.numKmTextView.getText().toString());
        code.onClickSendKmCodeAxa(null);
        // An empty authorisation code is refused before any request.
        assertEquals("Tienes que introducir el código obtenido telefónicamente", dialog());
        // The refused send must not leave the progress dialog showing.
        assertFalse(code.progressDialog.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        code.localidadTextView.setText("Alcobendas");
        ((EditText) code.findViewById(R.id.codAutEditText)).setText("AUT55");
        code.onClickSendKmCodeAxa(null);
        Host.waitFor(() -> dialog().contains("Coordenadas: 40.5475, -3.642"));
        press(DialogInterface.BUTTON_NEUTRAL);
        Host.waitFor(() -> dialog().equals("Solicitud enviada correctamente a AXA"));
        call("ws_notify_communication_manual", "idServicio", "1002", "aut_code", "AUT55", "km", "25", "poblacion", "Alcobendas");
        // A phone code marks the request ACEPTADO_TFNO at once, unlike the PENDIENTE state from
        // requestExtraKm.
        assertEquals("ACEPTADO_TFNO", service().estadoSolicitudKm);
    }

    /** Opens the cancel screen of the started AXA service and waits for the back office's reasons. */
    private static CancelarServicioActivity cancelScreen() {
        ServiceStatusActivity status = status('i');
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnAxaCancelar).getVisibility());
        status.onClickAxaCancel(null);
        CancelarServicioActivity cancel = Host.next(CancelarServicioActivity.class);
        Spinner reasons = cancel.findViewById(R.id.motivosSpinner);
        // The spinner becomes visible only after the reasons arrive from the back office, so the
        // test waits for it before reading the adapter.
        Host.waitFor(() -> reasons.getVisibility() == View.VISIBLE);
        assertEquals("Cliente anula|Resuelto por el cliente", reasons.getAdapter().getItem(0) + "|" + reasons.getAdapter().getItem(1));
        // Position 1 is "Resuelto por el cliente", the second reason listed.
        reasons.setSelection(1);
        // Confirming only opens a question dialog; each caller decides when to press its positive
        // button.
        cancel.onClickConfirmarCancelar(null);
        return cancel;
    }

    /** The cancel sends the code of the reason chosen (ws_axa_cancel_service); once told, the service is deleted locally. */
    @Test
    public void cancelService() {
        CancelarServicioActivity cancel = cancelScreen();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> dialog().equals("Servicio cancelado"));
        // The second press dismisses "Servicio cancelado"; only then are the local removal and
        // finishing screen checked.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a 11", BackOffice.serviceState(AXA) + " " + BackOffice.rejection(AXA));
        assertFalse(Global.business().getServices().containsKey(AXA));
        assertTrue(cancel.isFinishing());
    }

    /** A cancel the back office refuses (the control centre cancelled the service meanwhile) keeps the screen, with an error. */
    @Test
    public void refusedCancel() {
        CancelarServicioActivity cancel = cancelScreen();
        // The back office cancels the service between the screen opening and the confirm, so the
        // confirmed cancel fails.
        BackOffice.cancel(AXA);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "Hubo un error al intentar cancelar el servicio".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.motivosSpinner).getVisibility());
        assertFalse(cancel.isFinishing());
        // No rejection code is recorded on the back office for the refused cancel.
        assertNull(BackOffice.rejection(AXA));
    }

    /** Without the back office the cancel reasons can't come: the driver is told, and the screen closes. */
    @Test
    public void cancelReasonsUnreachable() {
        ServiceStatusActivity status = status('i');
        // The back office is stopped before the cancel screen opens, so its request for reasons
        // gets no answer.
        BackOffice.stop();
        status.onClickAxaCancel(null);
        CancelarServicioActivity cancel = Host.next(CancelarServicioActivity.class);
        Host.waitFor(() -> dialog().equals("El servidor no responde."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(cancel.isFinishing());
    }

    /** Rejecting a received AXA service asks for one of AXA's reasons, sends its code (ws_axa_reject_from_received) and drops the service. */
    @Test
    public void rejectReceived() {
        ServiceStatusActivity status = status('l');
        status.onClickReject(null);
        // The positive press confirms the rejection. The app then asks ws_get_motivos_rechazo_axa
        // for the reasons, sending cod_colab COL123 and platino NO.
        press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "Motivo del rechazo".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog reasons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Sin grúa disponible", "Fuera de zona", "Avería de la grúa"}, reasons.getItems());
        // Item 1, "Fuera de zona", ends with the back office holding state "0" and rejection "2".
        reasons.clickOnItem(1);
        Host.waitFor(status::isFinishing);
        call("ws_get_motivos_rechazo_axa", "cod_colab", "COL123", "platino", "NO");
        assertEquals("0 2", BackOffice.serviceState(AXA) + " " + BackOffice.rejection(AXA));
        assertFalse(Global.business().getServices().containsKey(AXA));
    }

    /** Near a started AXA service's incident, within the remote distance and an hour of its start, the Locator sends the automatic arrival and marks it sent. */
    @Test
    public void automaticArrival() {
        // A 300 m distance covers the fix below; tearDown restores "0".
        FirebaseRemoteConfig.setFetchedValue(DISTANCE, "300");
        hold(AXA, 'i');
        Host.launch();
        Host.waitFor(() -> service() != null);
        // The fix comes only after the service exists locally. The expected "lat" and "lng" show
        // trailing zeros dropped: 40.4200 is sent as "40.42".
        Host.fix(40.4200, -3.6950);                 // 111 m north of the incident
        call("ws_axa_auto_arrival", "nrotel", Host.IMEI, "idServicio", "1002", "tipo_poliza", "AXAREG778", "cod_colab", "COL123",
                "lat", "40.42", "lng", "-3.695");
        // The sent flag is set after the call is recorded, so the test waits for it separately.
        Host.waitFor(() -> service().axaLlegadaAutomaticaEnviada);
    }

    /** A "TimeOut TripleA-<id>" push removes the AXA service the driver is on, reports it (ws_axa_timeout_history) and tells the driver, whose OK leaves the service. */
    @Test
    public void tripleATimeout() {
        ServiceStatusActivity status = status('i');
        // The message carries only contentText, and the service id is taken from the text after
        // "TripleA-".
        Robolectric.buildService(NotificationsMessaging.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("contentText", "TimeOut TripleA-1002")));
        // Removing the service and clearing currentService happen inside onMessageReceived, so
        // they are asserted without waiting. The dialog and the history call below are waited for.
        assertNull(service());
        assertNull(Global.business().currentService);
        Host.waitFor(() -> dialog().equals("Tiempo agotado para el servicio 1002."));
        // The report includes the truck label "101 - 1234ABC" as "grua", along with the device and
        // service id.
        call("ws_axa_timeout_history", "nrotel", Host.IMEI, "idServicio", "1002", "grua", "101 - 1234ABC");
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the timeout dialog closes the status screen of the removed service.
        assertTrue(status.isFinishing());
    }
}
