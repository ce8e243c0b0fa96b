/*
 * Checks that after launch the app holds the two bases the back office serves, and that each newly
 * posted service gets an idBase. newService copies service 1001's JSON without its id, sets the
 * sucursal and the incident coordinates, and posts it for this device. The test then waits for all
 * three services to reach the device and reads the base each one was given.
 */
package com.evnevel.business;

import static org.junit.Assert.assertEquals;

import com.evnevel.Global;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BasesTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static int newService(String sucursal, String lat, String lon) {
        JsonObject doc = JsonParser.parseString(BackOffice.serviceJson(1001)).getAsJsonObject();
        // Removing the id leaves the back office to choose one, which newService returns so the
        // test can find each copy.
        doc.remove("id");
        doc.addProperty("sucursal", sucursal);
        doc.addProperty("incidentGPSPositionY", lat);
        doc.addProperty("incidentGPSPositionX", lon);
        return BackOffice.newService(doc.toString(), Host.IMEI);
    }

    /** The collaborator's bases come with ws_list_bases, and each new service gets one: by sucursal, else the nearest. */
    @Test
    public void basesDownloadedAndAssignedToNewServices() throws Exception {
        Business biz = Global.business();
        Host.waitFor(() -> !biz.getBases().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), biz.getBases().keySet());

        // Same southern coordinates as nearSouth but sucursal S01, and it still expects base 1:
        // the sucursal wins over distance.
        int bySucursal = newService("S01", "40.3400", "-3.7000");
        int nearSouth = newService("", "40.3400", "-3.7000");
        // Empty sucursal with a northern position, so the nearest base decides and gives base 1
        // where the southern copy got base 2.
        int nearNorth = newService("", "40.4900", "-3.7000");
        Host.waitFor(() -> biz.getServices().keySet().containsAll(Arrays.asList(bySucursal, nearSouth, nearNorth)));
        assertEquals(1, biz.getServices().get(bySucursal).idBase);
        assertEquals(2, biz.getServices().get(nearSouth).idBase);
        assertEquals(1, biz.getServices().get(nearNorth).idBase);
    }
}
