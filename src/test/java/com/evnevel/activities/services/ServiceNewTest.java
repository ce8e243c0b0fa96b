/*
 * Tests the new-service request form. form opens it from the list's create button, waits for the
 * insurer spinner to receive its adapter, and fills every text field but leaves the province
 * unchosen. One test walks several outcomes in order. Accepting without a province shows a dialog
 * and sends nothing. Pausing and resuming reloads the insurers. A full form reaches
 * ws_create_service_ext and the new service appears on the device. An unregistered device gets an
 * error dialog, and a stopped centre leaves the form open.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.IncomingServiceTest.dialog;
import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.evnevel.Global;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import java.util.ConcurrentModificationException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

/** A new service request from ServiceNewActivity: insurers from the centre, provinces from the array, ws_create_service_ext. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNewTest {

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

    static ServiceNewActivity form(String expedient) {
        ServiceListActivity list = Host.show(ServiceListActivity.class, new Intent(Host.app(), ServiceListActivity.class));
        list.onClickCrear(null);
        ServiceNewActivity a = Host.next(ServiceNewActivity.class);
        Spinner insurers = a.findViewById(R.id.spinnerInsuranceFirms);
        // The insurer adapter is set asynchronously, so the fields are filled only after it
        // exists.
        Host.waitFor(() -> insurers.getAdapter() != null);
        set(a, R.id.txtExpedient, expedient);
        set(a, R.id.txtPlate, "7777GGG");
        set(a, R.id.txtModel, "Golf");
        set(a, R.id.txtContactName, "Luis Pérez");
        set(a, R.id.txtContactTelephone, "611222333");
        set(a, R.id.txtIncidentAddres, "C/ Toledo 3");
        set(a, R.id.txtIncidentTown, "Getafe");
        return a;
    }

    static void set(ServiceNewActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void requestANewServiceFromTheForm() throws Exception {
        Host.launch();
        ServiceNewActivity a = form("EXP-500");
        SpinnerAdapter insurers = ((Spinner) a.findViewById(R.id.spinnerInsuranceFirms)).getAdapter();
        // The insurer spinner has 5 entries, the second being "AXA Asistencia"; the province
        // spinner, filled from the array, has 53.
        assertEquals(5, insurers.getCount());
        assertEquals("AXA Asistencia", insurers.getItem(1));
        Spinner provinces = a.findViewById(R.id.spinnerIncidentProvince);
        assertEquals(53, provinces.getAdapter().getCount());
        a.onClickAccept(null);                                   // no province chosen
        assertNotNull(dialog("Debe rellenar todos los datos"));
        // The refused accept made no call to the centre.
        assertTrue(BackOffice.calls("ws_create_service_ext").isEmpty());

        ((Spinner) a.findViewById(R.id.spinnerInsuranceFirms)).setSelection(3);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();   // the driver leaves a while and comes back
        system.callActivityOnPause(a);
        system.callActivityOnResume(a);
        // Resuming reloads the insurers, so the wait is for an adapter instance other than the
        // first.
        Host.waitFor(() -> ((Spinner) a.findViewById(R.id.spinnerInsuranceFirms)).getAdapter() != insurers);
        // Madrid is selected by name rather than position; it is expected as prov_destino.
        for (int i = 0; i < provinces.getAdapter().getCount(); i++)
            if ("Madrid".equals(provinces.getAdapter().getItem(i)))
                provinces.setSelection(i);
        a.onClickAccept(null);
        Host.waitFor(a::isFinishing);
        Map<String, String> call = BackOffice.calls("ws_create_service_ext").get(0);
        assertEquals("EXP-500", call.get("num_servicio"));
        assertEquals("RACE", call.get("remitente"));
        assertEquals("7777GGG", call.get("matricula"));
        assertEquals("Madrid", call.get("prov_destino"));
        // The device's service map is read while it may be changing, so a
        // ConcurrentModificationException just means not yet.
        Host.waitFor(() -> {
            try {
                return Global.business().getServices().values().stream().anyMatch(s -> s.number.equals("EXP-500"));
            } catch (ConcurrentModificationException busy) {                    // the Locator thread is adding services
                return false;
            }
        });

        ServiceNewActivity b = form("EXP-501");
        ((Spinner) b.findViewById(R.id.spinnerIncidentProvince)).setSelection(1);
        // The device is removed, so the centre refuses the request and the form shows the error.
        BackOffice.removeDevice(Host.IMEI);
        b.onClickAccept(null);
        Host.waitFor(() -> dialog("No se pudo crear el servicio.") != null);
        dialog("No se pudo crear el servicio.").dismiss();
        // After the error is dismissed, the form stays open for another attempt.
        assertFalse(b.isFinishing());

        BackOffice.registerDevice(Host.IMEI, 1);
        ServiceNewActivity c = form("EXP-502");
        ((Spinner) c.findViewById(R.id.spinnerIncidentProvince)).setSelection(1);
        BackOffice.stop();                                        // no reply from the centre
        c.onClickAccept(null);
        // Waiting on either outcome lets a wrongful finish end the wait, so the assertion can
        // catch it.
        Host.waitFor(() -> dialog("No se pudo crear el servicio.") != null || c.isFinishing());
        assertFalse(c.isFinishing());
    }
}
