/*
 * Checks under Robolectric that the two automatic-arrival distances reach Business.remoteConfig():
 * first the values present at launch, then new fetched values once MainActivity is shown again.
 * The back office is put back to its seed before each test. After each test, both keys are set to
 * "0", activated, and the host is stopped, so every test starts from the same values.
 */
package com.evnevel.comunication.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evnevel.activities.MainActivity;
import com.evnevel.business.Business;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        // Putting both keys back to "0" and activating them keeps the 25 and 40 fetched below from
        // reaching later tests that read the same keys.
        FirebaseRemoteConfig.setFetchedValue(RemoteConfig.CONFIG_KEY_AXA_DISTANCIA_LLEGADA_AUTOMATICA, "0");
        FirebaseRemoteConfig.setFetchedValue(RemoteConfig.CONFIG_KEY_LDA_DISTANCIA_LLEGADA_AUTOMATICA, "0");
        FirebaseRemoteConfig.getInstance().activateFetched();
        Host.stop();
    }

    /** MainActivity fetches the AXA and LDA arrival distances: the defaults, then a value set on the server. */
    @Test
    public void distancesReachTheApp() {
        Host.launch();
        assertEquals(Integer.valueOf(0), Business.remoteConfig().axaDistanciaLlegadaAutomatica);
        assertEquals(Integer.valueOf(0), Business.remoteConfig().ldaDistanciaLlegadaAutomatica);

        FirebaseRemoteConfig.setFetchedValue(RemoteConfig.CONFIG_KEY_AXA_DISTANCIA_LLEGADA_AUTOMATICA, "25");
        FirebaseRemoteConfig.setFetchedValue(RemoteConfig.CONFIG_KEY_LDA_DISTANCIA_LLEGADA_AUTOMATICA, "40");
        // The new values are checked only after MainActivity is shown a second time. So it must be
        // the fetch on showing it, not the earlier launch, that carries 25 and 40 into Business.
        Host.show(MainActivity.class, new Intent(Host.app(), MainActivity.class));
        assertEquals(Integer.valueOf(25), Business.remoteConfig().axaDistanciaLlegadaAutomatica);
        assertEquals(Integer.valueOf(40), Business.remoteConfig().ldaDistanciaLlegadaAutomatica);
    }
}
