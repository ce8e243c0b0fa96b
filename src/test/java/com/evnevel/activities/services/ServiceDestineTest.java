package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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

/** B11: the destination form starts the transport (then the destination signature) and, after a towing report, finalizes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDestineTest {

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
    public void theDestinationStartsTheTransportAndTheTowingReportFinalizesThere() {
        gpsAt(40.4168, -3.7038);
        CService s = arrive(MAPFRE, 'e');
        ServiceStatusActivity status = statusScreen();
        tap(status, R.id.btnTrasladando);
        ServiceDestineInfoActivity form = Host.next(ServiceDestineInfoActivity.class);
        assertTrue(form.getIntent().getBooleanExtra(ServiceDestineInfoActivity.INTENT_EXTRA_IS_TRASLATE_FORM, false));
        fill(form);
        step(form, R.id.btnAccept, "t");

        SignatureActivity sign = Host.next(SignatureActivity.class);
        assertEquals(1, sign.getIntent().getIntExtra("type", -1));
        SignatureTest.draw(sign, R.id.destineCanvasLayout);
        sign.onClickAccept(null);
        assertFalse(s.destineSignature.isEmpty());

        tap(status, R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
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
        assertEquals("-3.6700", closing.get("x_destino"));
        assertEquals(s.destineSignature.replaceAll("\\s", ""), closing.get("firma_destino").replaceAll("\\s", ""));
    }

    /** The driver's destination (under Robolectric a spinner reports its selection at once, so the base selector fills the form first). */
    private static void fill(ServiceDestineInfoActivity form) {
        select(form, R.id.spinnerTypeDestine, "TALLER RED MECANICA COCHE");
        ((EditText) form.findViewById(R.id.txtComments)).setText("Talleres Pérez");
        ((EditText) form.findViewById(R.id.txtAddres)).setText("C/ Alcalá 100");
        ((EditText) form.findViewById(R.id.txtTown)).setText("Madrid");
        select(form, R.id.spinnerProvinces, "Madrid");
    }
}
