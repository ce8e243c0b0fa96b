/*
 * Checks LdaServiceUtils.checkLlegadaAutomatica on service 1006, which is set up the same way as
 * in AxaServiceUtilsTest: assigned, set to state 'i', loaded, and with the Locator thread stopped.
 * Each step flips one condition: distance limit, real incident position, isAutoLocating,
 * potencialLlegadaAutomaticaLDA and finally a null limit. After each flip it asserts that the
 * service or null comes back. tearDown resets the limit to 0.
 */
package com.evnevel.business;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evnevel.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LdaServiceUtilsTest {

    @Before
    public void setUp() throws Exception {
        BackOffice.reset();
        BackOffice.assign(1006, Host.IMEI);
        BackOffice.changeState(1006, 'i');
        Host.launch();
        Host.waitFor(() -> Global.business().getServices().containsKey(1006));
        Global.business().getLocator().interrupt();      // no Locator check of its own meanwhile
        Global.business().getLocator().join(10000);
    }

    @After
    public void tearDown() {
        // The test writes this limit, so it is reset before the host stops.
        Business.remoteConfig().ldaDistanciaLlegadaAutomatica = 0;
        Host.stop();
    }

    /** A started LDA service marked as a possible automatic arrival is due only closer than the remote distance (metres)
     *  to its incident (the real position first), while no arrival is on its way and while the distance is set. */
    @Test
    public void arrivalWindow() {
        CService lda = Global.business().getServices().get(1006);
        Host.fix(40.4200, -3.6950);                   // 111 m north of the incident
        Business.remoteConfig().ldaDistanciaLlegadaAutomatica = 112;
        assertSame(lda, LdaServiceUtils.checkLlegadaAutomatica());
        // At 111 m a limit of 112 passes and a limit of 111 fails, so the distance must be
        // strictly under the limit.
        Business.remoteConfig().ldaDistanciaLlegadaAutomatica = 111;
        assertNull(LdaServiceUtils.checkLlegadaAutomatica());
        Business.remoteConfig().ldaDistanciaLlegadaAutomatica = 112;
        // The real position overrides the original: 40.4300 fails, and 40.4201 brings the service
        // back within the limit.
        lda.realIncidentGPSPositionX = "-3.6950";
        lda.realIncidentGPSPositionY = "40.4300";
        assertNull(LdaServiceUtils.checkLlegadaAutomatica());
        lda.realIncidentGPSPositionY = "40.4201";
        assertSame(lda, LdaServiceUtils.checkLlegadaAutomatica());
        // Each flag is set to its failing value and then restored before the next step, so only
        // one condition fails at a time.
        lda.isAutoLocating = true;
        assertNull(LdaServiceUtils.checkLlegadaAutomatica());
        lda.isAutoLocating = false;
        // With "NO" the service is no longer a candidate; "SI" is restored so that only the null
        // limit fails in the last step.
        lda.potencialLlegadaAutomaticaLDA = "NO";
        assertNull(LdaServiceUtils.checkLlegadaAutomatica());
        lda.potencialLlegadaAutomaticaLDA = "SI";
        Business.remoteConfig().ldaDistanciaLlegadaAutomatica = null;
        assertNull(LdaServiceUtils.checkLlegadaAutomatica());
    }
}
