/*
 * Sets up a device with a truck and the guard flag in the back office, then walks a service list
 * through the guard-only button into ServicesExecutionActivity and back. The same run checks that
 * the app's position poll and incoming list react to the guard flag. After that, the run clears
 * the flag and checks that the button disappears. setUp must finish the back-office registration
 * before the test calls Host.launch, and tearDown stops the Host so no state crosses into the next
 * test.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.IncomingServiceTest.dialog;
import static com.evnevel.activities.services.IncomingServiceTest.svc;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.evnevel.Global;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

/** The guard truck's services in execution: the button, the WebView page, svcs=1 in the poll and the incoming list. */
@RunWith(RobolectricTestRunner.class)
public class ServicesExecutionTest {

    @Before
    public void setUp() {
        // The reset comes first so that calls and services recorded by an earlier test cannot
        // satisfy this test's waits.
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 1);
        BackOffice.setTruck(Host.IMEI, 1, 1);
        BackOffice.setGuard(Host.IMEI, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void guardTruckSeesTheServicesInExecution() throws Exception {
        Host.launch();
        int id = BackOffice.newService(svc("MAP-98", "MAPFRE"), "DEVICE-B");
        // The list is shown only after the business layer reports the guard flag, because the
        // VISIBLE assertion on the button depends on that flag already being loaded.
        Host.waitFor(() -> Global.business().getGuard());
        ServiceListActivity list = Host.show(ServiceListActivity.class, new Intent(Host.app(), ServiceListActivity.class));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnAuxServices).getVisibility());
        list.findViewById(R.id.btnAuxServices).performClick();
        ServicesExecutionActivity a = Host.next(ServicesExecutionActivity.class);
        assertEquals("https://frontend.roadside.example/assist/controlServicios/login.html",
                shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
        WebView page = a.findViewById(R.id.webView1);
        // The shadow WebView records the URL but loads nothing, so the page-finished callback is
        // fired by hand. Without it the activity would never leave its loading state before the
        // pause and resume below.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();   // the driver leaves a while and comes back
        system.callActivityOnPause(a);
        system.callActivityOnResume(a);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Each ws_posicion call is recorded as a map. The wait passes only once some call carries
        // svcs equal to the string "1".
        Host.waitFor(() -> BackOffice.calls("ws_posicion").stream().anyMatch(c -> "1".equals(c.get("svcs"))));
        Host.waitFor(() -> dialog("MAP-98 p 9999ZZZ") != null);
        assertFalse(Global.business().getServices().containsKey(id));   // listed, not taken

        // Clearing the flag on the back office only reaches the app through a later poll, so the
        // next line waits for getGuard to turn false before a fresh list is shown.
        BackOffice.setGuard(Host.IMEI, 0);
        Host.waitFor(() -> !Global.business().getGuard());
        list = Host.show(ServiceListActivity.class, new Intent(Host.app(), ServiceListActivity.class));
        assertEquals(View.GONE, list.findViewById(R.id.btnAuxServices).getVisibility());
        EditText search = list.findViewById(R.id.buscarEditText);
        // The listener is invoked directly to prove that the search box's focus-loss handler does
        // not make the button visible again for a truck that is no longer a guard.
        search.getOnFocusChangeListener().onFocusChange(search, false);       // the search box loses its focus
        assertEquals(View.GONE, list.findViewById(R.id.btnAuxServices).getVisibility());
    }
}
