/*
 * Sets up a battery sale: creates a MAPFRE service whose "bateria" field is SI_BAT, waits for it
 * to arrive as received, then marks it located and current so the status screen offers the sale
 * button. Clicking the button must fetch a session with ws_get_session for the device's IMEI, then
 * load a sale URL that carries the session id and service id through an EfiWebViewClient. The last
 * step drives the page's file chooser and cancels it.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.widgets.EfiWebViewClient;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The battery sale: a session from the back office, then the sale page for the service in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class VentaBateriaTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void salePageWithSession() {
        Host.launch();
        int id = BackOffice.newService("{\"number\":\"MAP-20\",\"company\":\"MAPFRE\",\"bateria\":\"SI_BAT\"}", Host.IMEI);
        // get(id) is null until the service arrives, so the wait checks for null before it reads
        // the state.
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        CService service = Global.business().currentService = Global.business().getServices().get(id);
        // The state is changed only in memory, with no back-office call; the button's visibility
        // on the next screen depends on it.
        service.state = ServiceState.located.getValue();
        ServiceStatusActivity status = Host.show(ServiceStatusActivity.class, new Intent(Host.app(), ServiceStatusActivity.class));
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnVentaBateria).getVisibility());

        status.findViewById(R.id.btnVentaBateria).performClick();
        VentaBateriaActivity sale = Host.next(VentaBateriaActivity.class);
        WebView page = sale.findViewById(R.id.webViewVentaBateria);
        // The URL is set only after the session request returns, so the test waits for it before
        // checking the recorded call.
        Host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(Host.IMEI, BackOffice.calls("ws_get_session").get(0).get("nrotel"));
        String url = shadowOf(page).getLastLoadedUrl();
        // The session id must be exactly 32 lowercase hex characters, and the service id is
        // appended as is. For id 7, the URL would end in "&service_id=7".
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/frontend/venta_bateria\\?session_id=[0-9a-f]{32}&service_id=" + id));
        assertTrue(shadowOf(page).getWebViewClient() instanceof EfiWebViewClient);

        // the page asks for a picture and the user cancels the picker: the page gets null, its cancel
        Uri[][] picked = {{}};
        // picked starts as a non-null empty array, so the assertNull below can only pass if the
        // callback really delivered null.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> picked[0] = value, null);
        // The chooser started an activity for result; answering RESULT_CANCELED with no data
        // intent is the picker being dismissed.
        shadowOf(sale).receiveResult(shadowOf(sale).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
