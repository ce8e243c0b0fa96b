/*
 * Checks that a RACE service (id 1003), assigned to this device and set to 'f', shows the RACE
 * finalize button and not the AXA Spain one. Pressing that button must open a web view loaded with
 * the RACE service-list page for that service.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A finalized RACE service's screen offers RACE's closing page, which opens on the service's number. */
    @Test
    public void finalizeOnTheWeb() {
        BackOffice.assign(1003, Host.IMEI);
        BackOffice.changeState(1003, 'f');
        ServiceActivity hub = Host.openService(Host.launch(), 1003);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btnFinalizeRace).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.btnFinalizeAxaSpain).getVisibility());
        hub.onClickFinalizeRace(null);
        WebView web = Host.next(FinalizeRaceActivity.class).findViewById(R.id.webView1);
        // The path carries the company and the service number, "RACE-1003".
        assertEquals("http://app.tracking.example/RACE/ServiceListActivity/RACE-1003/?token=", shadowOf(web).getLastLoadedUrl());
    }
}
