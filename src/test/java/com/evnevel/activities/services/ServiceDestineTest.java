/*
 * Tests the destination form of a service under Robolectric, against the test back office. Each
 * test has the centre assign a service, opens the transport form, then fills in, locates or
 * searches a destination and checks what the centre and the CService object end up holding. The
 * ServiceStatusTest helpers carry the flow. arrive makes the service current, and every screen
 * reads that service, so arrive must run before a screen is shown. Each test starts with a reset
 * back office and a launched host. It ends by stopping the host and clearing the spinner property,
 * so one test's setting never reaches the next.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.DatosBusqueda;
import com.evnevel.utils.common.Json;

import java.util.Map;

import backoffice.BackOffice;
import evnevel.com.R;
import host.DeviceGeocoder;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The destination form starts the transport (then the destination signature) and, after a towing report, finalizes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDestineTest {

    /** Spinners report a changed selection once, after layout, as on a device (the LDA type spinner's flag counts on it). */
    static final String DEVICE_SPINNERS = "robolectric.useRealSpinnerSelection";

    /**
     * An LDA service with an incident position and a destination address but no destination
     * coordinates or type. One test adds fields by replacing its closing Madrid"} text, so that
     * ending must stay exactly as written.
     */
    static final String LDA = """
            {"number":"LDA-11","company":"LDA","entidad":"LDA","business":"LDA","deferred":"INMEDIATO","incidentGPSPositionX":"-3.7038",
             "incidentGPSPositionY":"40.4168","destineAddress":"C/ Sol 1, 1, Madrid, Madrid"}""";

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
        // Cleared after every test because only some tests set it, and the rest expect
        // Robolectric's default immediate spinner selection.
        System.clearProperty(DEVICE_SPINNERS);
    }

    @Test
    public void theDestinationStartsTheTransportAndTheTowingReportFinalizesThere() {
        // The fix is placed at the incident position, so the device has a valid GPS position
        // before the service arrives.
        gpsAt(40.4168, -3.7038);
        CService s = arrive(MAPFRE, 'e');
        ServiceStatusActivity status = statusScreen();
        // Tapping btnTrasladando must open the destination form with the transport flag; the false
        // default makes a missing extra fail the assertion.
        tap(status, R.id.btnTrasladando);
        ServiceDestineInfoActivity form = Host.next(ServiceDestineInfoActivity.class);
        assertTrue(form.getIntent().getBooleanExtra(ServiceDestineInfoActivity.INTENT_EXTRA_IS_TRASLATE_FORM, false));
        fill(form);
        // Accepting the transport form is only done once both the centre and the device hold state
        // "t".
        step(form, R.id.btnAccept, "t");

        SignatureActivity sign = Host.next(SignatureActivity.class);
        // The signature screen must be opened with type 1 for the destination signature; the -1
        // default catches a missing extra.
        assertEquals(1, sign.getIntent().getIntExtra("type", -1));
        SignatureTest.draw(sign, R.id.destineCanvasLayout);
        sign.onClickAccept(null);
        // Accepting the drawn canvas stores the signature on the current service, which the
        // closing report is later compared against.
        assertFalse(s.destineSignature.isEmpty());

        tap(status, R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
        // Choosing REMOLQUE makes the report chain to a second destination form. The report is
        // sent only after that form is accepted, which is why the wait is on the centre's state
        // "f".
        select(report, R.id.spinnerAsistanceTypes, "REMOLQUE");
        tap(report, R.id.btnAccept);
        ServiceDestineInfoActivity destination = Host.next(ServiceDestineInfoActivity.class);
        fill(destination);
        tap(destination, R.id.btnAccept);
        Host.waitFor(() -> "f".equals(BackOffice.serviceState(s.id)));

        Map<String, String> closing = BackOffice.finalizeReport(s.id);
        assertEquals("REMOLQUE", closing.get("t_asistencia"));
        assertEquals("TALLER RED MECANICA COCHE", closing.get("tipo_dest"));
        assertEquals("Talleres Pérez", closing.get("destino_real"));
        assertEquals("C/ Alcalá 100", closing.get("direccion_destino_real"));
        assertEquals("Madrid", closing.get("prov_destino_real"));
        // The expected -3.6700 is the planned destineGPSPositionX of the MAPFRE fixture, not
        // anything typed into the form.
        assertEquals("-3.6700", closing.get("x_destino"));
        // Whitespace is stripped from both sides, so only the signature's characters must match,
        // not any line breaks added while sending.
        assertEquals(s.destineSignature.replaceAll("\\s", ""), closing.get("firma_destino").replaceAll("\\s", ""));
    }

    /** An LDA workshop destination without planned coordinates, its province locked as given, still starts the transport. */
    @Test
    public void anLdaWorkshopWithoutPlannedCoordinatesStartsTheTransport() {
        System.setProperty(DEVICE_SPINNERS, "true");
        // The replacement puts a destineType just before the closing brace, turning the LDA
        // fixture into a workshop destination.
        CService s = arrive(LDA.replace("Madrid\"}", "Madrid\",\"destineType\":\"TALLER RED MECANICA COCHE\"}"), 'e');
        // Only the device's copy loses its planned coordinates, after arrival, so the form opens
        // with no planned position to fall back on.
        s.destineGPSPositionX = s.destineGPSPositionY = null;
        step(transportForm(), R.id.btnAccept, "t");
        assertEquals("TALLER RED MECANICA COCHE", s.realDestineType);
    }

    /** The location button fills an LDA destination of type OTRO, which is sent at the device's position. */
    @Test
    public void theLocatedLdaDestinationKeepsItsAddressAndPosition() {
        System.setProperty(DEVICE_SPINNERS, "true");
        gpsAt(40.4200, -3.7050);
        // The geocoder's only address sits at the fix, so the location button resolves to Gran
        // Vía, 1.
        DeviceGeocoder.setAddresses(address("Gran Vía", "1", "Madrid", 40.4200, -3.7050));
        CService s = arrive(LDA, 'e');
        ServiceDestineInfoActivity form = transportForm();
        tap(form, R.id.btnLocation);
        // The location lookup completes asynchronously, so the test waits for the type spinner to
        // switch to OTRO; the following idle lets the form fill its text fields.
        Host.waitFor(() -> "OTRO".equals(((Spinner) form.findViewById(R.id.spinnerTypeDestine)).getSelectedItem()));
        Host.idle();
        assertEquals("Gran Vía, 1", text(form, R.id.txtAddres));
        assertEquals("Madrid", text(form, R.id.txtTown));
        step(form, R.id.btnAccept, "t");
        // The position is stored from the fix's doubles without trailing zeros, so 40.4200 becomes
        // "40.42" and -3.7050 becomes "-3.705".
        assertEquals("40.42", s.realDestineGPSPositionY);
        assertEquals("-3.705", s.realDestineGPSPositionX);
        assertFalse(s.ignorarCoordenadas);
    }

    /** An LDA destination of type OTRO without coordinates is to be finalized on the web. */
    @Test
    public void anLdaOtherDestinationNeedsCoordinates() {
        // The real-spinner property is not set here, so each selection takes effect at once.
        gpsAt(40.4168, -3.7038);
        CService s = arrive(LDA, 'e');
        ServiceDestineInfoActivity form = transportForm();
        select(form, R.id.spinnerTypeDestine, "OTRO");
        ((EditText) form.findViewById(R.id.txtAddres)).setText("C/ Luna 3");
        ((EditText) form.findViewById(R.id.txtTown)).setText("Madrid");
        select(form, R.id.spinnerProvinces, "Madrid");
        tap(form, R.id.btnAccept);
        // Accepting OTRO with no coordinates shows the web-finalization dialog. The centre keeps
        // the service in "e", proving nothing was sent.
        Host.dialog("Debe finalizar el servicio desde la web.");
        assertEquals("e", BackOffice.serviceState(s.id));
    }

    /** An address searched while OTRO is already the type leaves the next change of type working. */
    @Test
    public void aSearchOnAnLdaOtherDestinationLeavesTheTypeChangeable() {
        System.setProperty(DEVICE_SPINNERS, "true");
        CService s = arrive(LDA, 'e');
        Host.waitFor(() -> Global.business().getBases().containsKey(s.idBase));   // the base the type change fills in
        ServiceDestineInfoActivity form = transportForm();
        select(form, R.id.spinnerTypeDestine, "OTRO");
        tap(form, R.id.btnSearch);
        // Simulates the search screen's reply: an ADDRESS extra holding a serialized DatosBusqueda
        // is delivered to the request the form started.
        Intent found = new Intent().putExtra("ADDRESS", Json.serialize(new DatosBusqueda("Gran Vía, Madrid, Madrid, España", "40.42", "-3.705")));
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, found);
        Host.idle();
        // Only the part of the result before the first comma reaches the address field: "Gran Vía,
        // Madrid, Madrid, España" gives "Gran Vía".
        assertEquals("Gran Vía", text(form, R.id.txtAddres));
        select(form, R.id.spinnerTypeDestine, "BASE COLABORADOR");
        // Changing the type afterwards to BASE COLABORADOR must still work, filling the comments
        // field with the name of the service's base.
        assertEquals(Global.business().getBases().get(s.idBase).nombre, text(form, R.id.txtComments));
    }

    /**
     * Opens the form directly with the transport flag set, without going through the status
     * screen.
     */
    private static ServiceDestineInfoActivity transportForm() {
        return Host.show(ServiceDestineInfoActivity.class, new Intent(Host.app(), ServiceDestineInfoActivity.class)
                .putExtra(ServiceDestineInfoActivity.INTENT_EXTRA_IS_TRASLATE_FORM, true));
    }

    /** The driver's destination (under Robolectric a spinner reports its selection at once, so the base selector fills the form first). */
    private static void fill(ServiceDestineInfoActivity form) {
        // The type is chosen first because its change fills the fields; the texts set afterwards
        // overwrite that, and the province is selected last.
        select(form, R.id.spinnerTypeDestine, "TALLER RED MECANICA COCHE");
        ((EditText) form.findViewById(R.id.txtComments)).setText("Talleres Pérez");
        ((EditText) form.findViewById(R.id.txtAddres)).setText("C/ Alcalá 100");
        ((EditText) form.findViewById(R.id.txtTown)).setText("Madrid");
        select(form, R.id.spinnerProvinces, "Madrid");
    }
}
