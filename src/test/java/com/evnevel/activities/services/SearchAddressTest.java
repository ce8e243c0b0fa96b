/*
 * Covers placing a service by a typed address when there is no GPS. The status screen's located
 * button asks SearchAddressActivity for a result. The test opens that screen itself with the same
 * intent, searches over two geocoder addresses, and accepts the single match. It then hands the
 * result back to the status screen, which must send the arrival with the chosen coordinates. The
 * helpers arrive, statusScreen, tap, last, address and MAPFRE come from ServiceStatusTest.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.DatosBusqueda;
import com.evnevel.utils.common.Json;

import backoffice.BackOffice;
import evnevel.com.R;
import host.DeviceGeocoder;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Without GPS the arrival place is searched by address and the chosen one comes back as DatosBusqueda. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aSearchedAddressLocatesTheServiceThere() {
        // Only the second address is expected to match the search below, which leaves one row.
        DeviceGeocoder.setAddresses(address("Calle Mayor", "5", "Madrid", 40.4168, -3.7038),
                address("Gran Vía", "1", "Madrid", 40.4200, -3.7050));
        CService s = arrive(MAPFRE, 'i');
        ServiceStatusActivity status = statusScreen();
        tap(status, R.id.btnLocalizado);
        IntentForResult asked = shadowOf(status).getNextStartedActivityForResult();
        // The request code ties the returned address to the located action.
        assertEquals(Global.SEARCH_LOCATED_ADDRESS_REQUEST, asked.requestCode);

        SearchAddressActivity search = Host.show(SearchAddressActivity.class, asked.intent);
        ((EditText) search.findViewById(R.id.txtDireccion)).setText("gran via 1");
        search.OnBtnBuscarClick(null);
        ListView list = search.findViewById(R.id.lwDirecciones);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        search.onAcceptClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        DatosBusqueda found = (DatosBusqueda) Json.deserialize(shadowOf(search).getResultIntent().getStringExtra("ADDRESS"), DatosBusqueda.class);
        assertEquals("Gran Vía, Madrid, Madrid, España", found.direccion);
        // The doubles 40.4200 and -3.7050 come back as their shortest strings, "40.42" and
        // "-3.705".
        assertEquals("40.42", found.latitud);
        assertEquals("-3.705", found.longitud);

        // Robolectric does not route the result by itself, so it is delivered to the status screen
        // here.
        shadowOf(status).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Host.waitFor(() -> "e".equals(BackOffice.serviceState(s.id)));
        // The back office history stores the latitude as y and the longitude as x.
        assertEquals("40.42", last(s.id).get("y"));
        assertEquals("-3.705", last(s.id).get("x"));
        assertEquals("Madrid", last(s.id).get("localidad"));
    }
}
