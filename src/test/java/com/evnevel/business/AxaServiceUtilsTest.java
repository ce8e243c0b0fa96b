/*
 * Checks AxaServiceUtils.checkLlegadaAutomatica against started service 1002. setUp assigns the
 * service to this device, sets it to state 'i', launches the app and waits until the service is
 * loaded, then stops the Locator thread so that only the test calls the check. The test moves one
 * condition at a time across its edge: distance limit, start time, real incident position, sent
 * flag and null limit. After each move it asserts that the service or null comes back, and
 * tearDown puts the shared distance limit back to 0.
 */
package com.evnevel.business;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evnevel.Global;
import com.evnevel.utils.common.EfiDate;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AxaServiceUtilsTest {

    @Before
    public void setUp() throws Exception {
        BackOffice.reset();
        BackOffice.assign(1002, Host.IMEI);
        BackOffice.changeState(1002, 'i');
        Host.launch();
        Host.waitFor(() -> Global.business().getServices().containsKey(1002));
        Global.business().getLocator().interrupt();      // no Locator check of its own meanwhile
        // join waits at most 10 s for the interrupted thread to end; setUp carries on even if it
        // is still alive.
        Global.business().getLocator().join(10000);
    }

    @After
    public void tearDown() {
        // The test writes this limit, so it is reset before the host stops and the next test
        // starts from 0.
        Business.remoteConfig().axaDistanciaLlegadaAutomatica = 0;
        Host.stop();
    }

    private static String minutesAgo(int minutes) {
        // Formats the time the given number of minutes before now; the long literal keeps minutes
        // * 60000 in long arithmetic, so 61 gives 3,660,000 ms.
        return EfiDate.formatDateTime(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** A started AXA service is due for the automatic arrival only closer than the remote distance (metres) to its
     *  incident (the real position first), less than an hour after its start, while not sent and while the distance is set. */
    @Test
    public void arrivalWindows() {
        CService axa = Global.business().getServices().get(1002);
        Host.fix(40.4200, -3.6950);                   // 111 m north of the incident
        // The fix is 111 m away, so a limit of 112 passes and a limit of 111 fails: the distance
        // must be strictly below the limit.
        Business.remoteConfig().axaDistanciaLlegadaAutomatica = 112;
        assertSame(axa, AxaServiceUtils.checkLlegadaAutomatica());
        Business.remoteConfig().axaDistanciaLlegadaAutomatica = 111;
        assertNull(AxaServiceUtils.checkLlegadaAutomatica());
        Business.remoteConfig().axaDistanciaLlegadaAutomatica = 112;
        // 61 and 59 minutes ago sit on either side of the one-hour window, and the distance limit
        // is back at a passing 112.
        axa.dateTimeStarted = minutesAgo(61);
        assertNull(AxaServiceUtils.checkLlegadaAutomatica());
        axa.dateTimeStarted = minutesAgo(59);
        assertSame(axa, AxaServiceUtils.checkLlegadaAutomatica());
        // Once set, the real incident position is used instead of the original one: 40.4300 is far
        // from the fix and fails, while 40.4201 is close and passes again.
        axa.realIncidentGPSPositionX = "-3.6950";
        axa.realIncidentGPSPositionY = "40.4300";
        assertNull(AxaServiceUtils.checkLlegadaAutomatica());
        axa.realIncidentGPSPositionY = "40.4201";
        axa.axaLlegadaAutomaticaEnviada = true;
        assertNull(AxaServiceUtils.checkLlegadaAutomatica());
        axa.axaLlegadaAutomaticaEnviada = false;
        // A null limit turns the check off even when every other condition is met.
        Business.remoteConfig().axaDistanciaLlegadaAutomatica = null;
        assertNull(AxaServiceUtils.checkLlegadaAutomatica());
    }
}
