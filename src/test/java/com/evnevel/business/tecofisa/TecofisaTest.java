/*
 * Registers the device for collaborator 3 with truck 5, then launches and waits until
 * isColaboradorTecofisa holds. It then posts a service and moves it to 'i' at the back office. Two
 * effects are checked: the ws_service_to_tecofisa call carries the service id, and an activity
 * intent reaches the com.tecofisa.gestionestados package with estado "POST OK" and the new-task
 * flag.
 */
package com.evnevel.business.tecofisa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnevel.Global;
import com.evnevel.activities.services.IncomingServiceTest;

import backoffice.BackOffice;
import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tecofisa forwarding for a Tecofisa collaborator: a status change goes to ws_service_to_tecofisa, and its reply to the Teragest app. */
@RunWith(RobolectricTestRunner.class)
public class TecofisaTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 3);                  // GRUASTECO, a Tecofisa collaborator
        BackOffice.setTruck(Host.IMEI, 5, 5);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void statusChangeIsForwardedToTecofisa() throws Exception {
        Host.launch();
        Host.waitFor(() -> Global.business().isColaboradorTecofisa());
        int id = BackOffice.newService(IncomingServiceTest.svc("TEC-100", "MAPFRE"), Host.IMEI);
        Host.waitFor(() -> "l".equals(BackOffice.serviceState(id)));
        BackOffice.changeState(id, 'i');
        List<Intent> toTeragest = new ArrayList<>();
        Host.waitFor(() -> {
            // Drains every activity started so far and keeps only intents aimed at the
            // com.tecofisa.gestionestados package. The list grows across polls until one of them
            // carries estado "POST OK".
            for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getPackageName().equals("com.tecofisa.gestionestados"))
                    toTeragest.add(i);
            return toTeragest.stream().anyMatch(i -> "POST OK".equals(i.getStringExtra("estado")));
        });
        String sent = BackOffice.calls("ws_service_to_tecofisa").get(0).get("serviceJson");
        // The id is matched as "id":<n> in the JSON, so the forwarded body must hold the service's
        // own fields.
        assertTrue(sent, sent.contains("\"id\":" + id));
        assertEquals("com.tecofisa.gestionestados.MainActivity", toTeragest.get(0).getComponent().getClassName());
        // The intent is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((toTeragest.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
