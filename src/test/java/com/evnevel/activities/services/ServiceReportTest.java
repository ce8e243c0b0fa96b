/*
 * Tests the closing report for two cases. An AXA service, derived from the MAPFRE fixture, is
 * finalized with AXA's action, incident and fault spinners and the distance the report computes
 * from the centre. A report the centre never answers must stay open instead of finishing. Both
 * tests use the ServiceStatusTest helpers, reaching the report from the status screen's finalize
 * button with a GPS fix at the MAPFRE planned destination.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evnevel.business.CService;

import java.util.Map;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The closing report of an AXA service, with AXA's action, incident and code and the distance from the centre. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReportTest {

    /**
     * Replaces the insurer name, and inserts codColaborador, tripleA and kmAxa by replacing the
     * "number" key, so the new fields come first in the object.
     */
    static final String AXA = MAPFRE.replace("\"MAPFRE\"", "\"AXA Asistencia\"")
            .replace("\"number\"", "\"codColaborador\":\"COL123\",\"tripleA\":\"NO\",\"kmAxa\":\"25\",\"number\"");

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
    public void anAxaReportFinalizesWithItsCodesAndTheCentresDistance() {
        gpsAt(40.4230, -3.6700);
        CService s = arrive(AXA, 'e');
        ServiceStatusActivity status = statusScreen();
        tap(status, R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
        // The distance label is filled asynchronously; the AXA choices are made only once it shows
        // km.
        Host.waitFor(() -> text(report, R.id.lblDistance4).contains("km"));
        assertEquals(View.VISIBLE, report.findViewById(R.id.axaTipoAccionSpinner).getVisibility());
        select(report, R.id.axaTipoAccionSpinner, "Servicio fallido");
        select(report, R.id.axaTipoIncidenteSpinner, "Accidente");
        select(report, R.id.axaTipoAveriaSpinner, "Salida de vía");
        select(report, R.id.spinnerAsistanceTypes, "AUSENTE");
        tap(report, R.id.btnAccept);
        Host.waitFor(() -> "f".equals(BackOffice.serviceState(s.id)) && report.isFinishing());

        Map<String, String> closing = BackOffice.finalizeReport(s.id);
        assertEquals("AUSENTE", closing.get("t_asistencia"));
        assertEquals("PERCANCE", closing.get("tipo_dest"));
        // The three AXA choices reach the centre joined with "|".
        assertEquals("3|2|SAL", closing.get("tipo_accion_axa"));
        // kms has one decimal with a dot or comma; the message shows the value that failed.
        assertTrue(closing.get("kms"), closing.get("kms").matches("[0-9]+[.,][0-9]"));
        // km_axa carries the computed kms, not the fixture's kmAxa of 25.
        assertEquals(closing.get("kms"), closing.get("km_axa"));
        assertEquals("0", closing.get("booster"));
        assertTrue(text(report, R.id.lblDistance4).endsWith(closing.get("kms") + " km"));
    }

    @Test
    public void aReportTheCentreDidNotTakeStaysOpenToSendAgain() {
        gpsAt(40.4230, -3.6700);
        arrive(MAPFRE, 'e');
        tap(statusScreen(), R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
        select(report, R.id.spinnerAsistanceTypes, "AUSENTE");
        BackOffice.stop();                                        // no reply from the centre
        tap(report, R.id.btnAccept);
        // Waits for the accept button to be enabled again or for the screen to finish, then
        // requires that it did not finish.
        Host.waitFor(() -> report.findViewById(R.id.btnAccept).isEnabled() || report.isFinishing());
        assertFalse(report.isFinishing());
    }
}
