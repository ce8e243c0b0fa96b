/*
 * Walks a received service through the status screen to finalized, checking what the centre
 * records at each step. It also holds the helpers the other service tests import. arrive creates a
 * service at the centre, waits until the device holds it in the matching state, then makes it
 * current for the screens. step taps a button and waits for both sides to show the new state.
 * gpsAt and address set up the position and the geocoder results. Each test begins with a reset
 * back office and a launched host.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import backoffice.BackOffice;
import evnevel.com.R;
import host.DeviceGeocoder;
import host.DeviceLocationManager;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** A received service through the status screen to finalized. Helpers for the other service tests. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatusTest {

    /**
     * A fixture with incident and planned destination coordinates, contact and vehicle. Other
     * tests derive from it by replacing the "MAPFRE" and "number" texts, so those must stay.
     */
    public static final String MAPFRE = """
            {"number":"MAP-77","company":"MAPFRE","entidad":"MAPFRE","business":"MAPFRE Asistencia","deferred":"INMEDIATO",
             "incidentGPSPositionX":"-3.7038","incidentGPSPositionY":"40.4168","destineGPSPositionX":"-3.6700","destineGPSPositionY":"40.4230",
             "address":"Calle Mayor 5, Madrid","incident":"Avería","coverage":"Remolque","contactName":"Ana","contactTelephone":"600111222",
             "vehicleBrand":"SEAT","vehicleModel":"Ibiza","vehiclePlate":"4321KLM","vehicleType":"TURISMO"}""";

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aReceivedServiceIsAcceptedStartedLocatedRepairedAndFinalized() throws Exception {
        gpsAt(40.4168, -3.7038);
        // The first address matches the fix at the incident, and the located step reports it.
        DeviceGeocoder.setAddresses(address("Calle Mayor", "5", "Madrid", 40.4168, -3.7038),
                address("Gran Vía", "1", "Madrid", 40.4200, -3.7050));
        CService s = arrive(MAPFRE, 'p');
        ServiceStatusActivity status = statusScreen();
        assertEquals("Recibido", text(status, R.id.textViewEstado));

        // Each button must move both sides to its code: accept "1", start "i", located "e",
        // repairing "r".
        step(status, R.id.btnAceptar, "1");
        step(status, R.id.btnIniciar, "i");
        step(status, R.id.btnLocalizado, "e");
        // The located report carries the first geocoded address's town and number, and the fix
        // longitude as x.
        Map<String, String> located = last(s.id);
        assertEquals("Madrid", located.get("localidad"));
        assertEquals("5", located.get("numero"));
        assertEquals("-3.7038", located.get("x"));
        SimpleDateFormat madrid = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        madrid.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        // fecha is read as Madrid local time and must be within two minutes (120000 ms) of now.
        assertTrue(located.get("fecha"), Math.abs(madrid.parse(located.get("fecha")).getTime() - System.currentTimeMillis()) < 120000);
        step(status, R.id.btnReparando, "r");
        Host.waitFor(() -> "Reparando".equals(text(status, R.id.textViewEstado)));

        tap(status, R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
        Host.waitFor(() -> text(report, R.id.lblDistance4).contains("km"));
        select(report, R.id.spinnerAsistanceTypes, "AUXILIO");
        ((EditText) report.findViewById(R.id.txtComments)).setText("Batería cargada");
        tap(report, R.id.btnAccept);
        Host.waitFor(() -> "f".equals(BackOffice.serviceState(s.id)) && report.isFinishing());
        Map<String, String> closing = BackOffice.finalizeReport(s.id);
        assertEquals("AUXILIO", closing.get("t_asistencia"));
        assertEquals("Batería cargada", closing.get("obs_report"));
        // The report's kms must equal the service's vehicleKms.
        assertEquals(s.vehicleKms, closing.get("kms"));
        assertTrue(closing.get("kms"), closing.get("kms").matches("[0-9.,]+"));
        assertEquals(ServiceState.SS_FINALIZED, s.state);
    }

    // ------------------------------------------------------------ helpers for the service tests

    /** A service the centre assigns to the device in that state ('p' arrives received); it becomes the current one. */
    public static CService arrive(String json, char state) {
        int id = BackOffice.newService(json, Host.IMEI);
        // A 'p' service keeps the state it arrives in, so the centre is asked to change only other
        // states.
        if (state != 'p')
            BackOffice.changeState(id, state);
        // 'p' corresponds to the device's "l" state and any other letter to itself; for example,
        // 'e' waits for the value of "e".
        int local = ServiceState.Parse(state == 'p' ? "l" : String.valueOf(state)).getValue();
        // A non-empty history means the device has already reported to the centre, not only stored
        // the service.
        Host.waitFor(() -> Global.business().getServices().containsKey(id) && !BackOffice.serviceHistory(id).isEmpty()
                && Global.business().getServices().get(id).state == local);
        Global.business().currentService = Global.business().getServices().get(id);
        return Global.business().currentService;
    }

    public static ServiceStatusActivity statusScreen() {
        return Host.show(ServiceStatusActivity.class, new Intent(Host.app(), ServiceStatusActivity.class));
    }

    /** Taps a button of the status screen and waits until the centre and the device hold the new state. */
    public static void step(Activity screen, int button, String code) {
        tap(screen, button);
        int local = ServiceState.Parse(code).getValue();
        // The state is read from the current service, so arrive must have set it.
        Host.waitFor(() -> code.equals(BackOffice.serviceState(Global.business().currentService.id))
                && Global.business().currentService.state == local);
    }

    public static void tap(Activity screen, int id) {
        // performClick returns false when no click listener ran, and then the assertion fails;
        // idle then runs the work the click queued.
        assertTrue(screen.findViewById(id).performClick());
        Host.idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void select(Activity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        // The last item whose text matches is selected; idle lets the selection listener run, and
        // a missing item fails the check.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item))
                spinner.setSelection(i);
        Host.idle();
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    /** The last status change the centre received for the service. */
    public static Map<String, String> last(int id) {
        List<Map<String, String>> history = BackOffice.serviceHistory(id);
        // An empty history makes the index -1 and throws.
        return history.get(history.size() - 1);
    }

    /** The GPS engine starts and reports a fix. */
    public static void gpsAt(double latitude, double longitude) {
        LocationManager manager = Host.app().getSystemService(LocationManager.class);
        ((DeviceLocationManager) Shadow.extract(manager)).sendGpsStatus(GpsStatus.GPS_EVENT_STARTED);
        Host.fix(latitude, longitude);
        Host.waitFor(() -> Global.business().getGpsEnabled() && Global.business().getLastValidLatitude() == latitude);
    }

    public static Address address(String street, String number, String town, double latitude, double longitude) {
        Address a = new Address(new Locale("es", "ES"));
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setLocality(town);
        a.setSubAdminArea(town);
        // For example, Madrid gives locality and sub-admin area "Madrid" and admin area "Comunidad
        // de Madrid".
        a.setAdminArea("Comunidad de " + town);
        a.setCountryName("España");
        a.setCountryCode("ES");
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }
}
