/*
 * Hands a received service from this device's truck to another truck through
 * ResendServiceActivity, opened from the status screen. setUp registers the device and its truck
 * before launch, so the truck list can be fetched. The test waits for three trucks and for the
 * download dialog to close. It then tries a truck with no device, which must be refused, and one
 * with a device, which must take the service.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.IncomingServiceTest.dialog;
import static com.evnevel.activities.services.ServiceListTest.received;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.ui.MultiLineListviewItem;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Handing a service to another truck: ResendServiceActivity, opened from the status screen. */
@RunWith(RobolectricTestRunner.class)
public class ResendServiceTest {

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

    /**
     * Clicks every row whose first line contains the number with a space on each side, so "10"
     * would not match " 103 ". It then accepts whatever is selected.
     */
    static void pick(ResendServiceActivity a, ListView trucks, String truckNumber) {
        for (int i = 0; i < trucks.getAdapter().getCount(); i++)
            if (((MultiLineListviewItem) trucks.getAdapter().getItem(i)).getText1().contains(" " + truckNumber + " "))
                trucks.performItemClick(trucks.getAdapter().getView(i, null, trucks), i, 0);
        a.onAcceptClick(null);
    }

    @Test
    public void handTheServiceToAnotherTruck() throws Exception {
        Host.launch();
        int id = received("MAP-99", "8888HHH", false);
        // The status screen works on the business's current service, so that service is set before
        // the screen opens.
        Global.business().currentService = Global.business().getServices().get(id);
        ServiceStatusActivity status = Host.show(ServiceStatusActivity.class, new Intent(Host.app(), ServiceStatusActivity.class));
        status.findViewById(R.id.btnReenviar).performClick();
        ResendServiceActivity a = Host.next(ResendServiceActivity.class);
        ListView trucks = a.findViewById(R.id.lwDirecciones);
        Host.waitFor(() -> trucks.getAdapter() != null && trucks.getAdapter().getCount() == 3);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());     // "Descargando grúas..." ends

        pick(a, trucks, "103");                                     // a truck with no device
        Host.waitFor(() -> dialog("La grúa está desconectada.") != null);
        // A refused hand-over leaves the service on this device.
        assertTrue(Global.business().getServices().containsKey(id));

        pick(a, trucks, "102");
        Host.waitFor(() -> dialog("Servicio reenviado correctamente") != null);
        assertEquals("DEVICE-B", BackOffice.serviceDevice(id));
        // Once the back office moves the service to DEVICE-B, it is gone from both the in-memory
        // map and the local servicios table.
        assertFalse(Global.business().getServices().containsKey(id));
        assertNull(Global.business().localDB.servicios.select(id));
        dialog("Servicio reenviado correctamente").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
        // onResume is called here to replay the return to the status screen, which then finishes
        // because its service is gone.
        status.onResume();                                         // back on the status screen, it closes
        assertTrue(status.isFinishing());
    }
}
