/*
 * Tests LDA services end to end. It covers the client notice offered on the service screen, an
 * arrival sent automatically once a GPS position falls within a remote-config distance of the
 * incident, and an arrival confirmed by reading the plate with the camera. Each test resets the
 * back office. Teardown stops the host and sets the distance key back to "0", so a value set by
 * one test does not carry into the next. Arrivals are read back from the back office history once
 * the service reaches state "e".
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.activities.plateValidator.LdaPlateValidatorActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LdaTest {

    /**
     * Back office id of the prepared LDA service that assign() and changeState() act on.
     */
    private static final int LDA = 1006;
    private static final String DISTANCE = "lda_distancia_llegada_automatica";

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
        FirebaseRemoteConfig.setFetchedValue(DISTANCE, "0");
    }

    /**
     * Waits until the back office shows the LDA service in state "e", then returns the newest
     * history entry, which carries the arrival type.
     */
    private static Map<String, String> arrival() {
        Host.waitFor(() -> "e".equals(BackOffice.serviceState(LDA)));
        List<Map<String, String>> history = BackOffice.serviceHistory(LDA);
        return history.get(history.size() - 1);
    }

    /**
     * Builds the service JSON for newService. The business and client type are spliced in
     * unescaped, so they must not contain quotes.
     */
    private static String lda(String business, String clientType) {
        return "{\"number\":\"LDA-" + business + "\",\"company\":\"LDA\",\"entidad\":\"LDA\",\"business\":\"" + business
                + "\",\"tipoCliente\":\"" + clientType + "\",\"deferred\":\"INMEDIATO\",\"destineAddress\":\"C/ Sol 1, 1, Madrid, Madrid\"}";
    }

    /** The client notice, offered on the service's screen for these client types, shows Cicar's notice, or RECORD GO's for that business. */
    @Test
    public void clientNotice() {
        int cicar = BackOffice.newService(lda("LDA", "ENEAS"), Host.IMEI);
        int recordGo = BackOffice.newService(lda("RECORD GO", "WEB MOBILE"), Host.IMEI);
        MainActivity main = Host.launch();
        // Both services are opened in turn from the same main screen. The Cicar one (business
        // "LDA") expects the automatic-service block, and the RECORD GO one expects its own block
        // instead.
        for (int id : new int[]{cicar, recordGo}) {
            ServiceActivity hub = Host.openService(main, id);
            assertEquals(View.VISIBLE, hub.findViewById(R.id.avisoClienteButton).getVisibility());
            hub.onClickMostrarAviso(null);
            AvisoLDAActivity notice = Host.next(AvisoLDAActivity.class);
            assertEquals(id == cicar ? View.VISIBLE : View.GONE, notice.findViewById(R.id.linearLayoutServicioAutomatico).getVisibility());
            assertEquals(id == cicar ? View.GONE : View.VISIBLE, notice.findViewById(R.id.linearLayoutRecordGo).getVisibility());
        }
    }

    /** Near a started LDA service's incident, within the remote distance, the Locator sends the arrival as "AUTO CERCANIA". */
    @Test
    public void automaticArrivalByProximity() {
        // 300 is larger than the 111 m offset of the position given below, so that position counts
        // as near.
        FirebaseRemoteConfig.setFetchedValue(DISTANCE, "300");
        BackOffice.assign(LDA, Host.IMEI);
        BackOffice.changeState(LDA, 'i');
        // Launching after the service is assigned and set to 'i' makes it arrive already started.
        // The wait below puts it in the local map before the position is given.
        Host.launch();
        Host.waitFor(() -> Global.business().getServices().containsKey(LDA));
        Host.fix(40.4200, -3.6950);                         // 111 m north of the incident
        assertEquals("AUTO CERCANIA", arrival().get("lda_tipo_llegada_percance"));
        Host.waitFor(() -> Host.app().getString(R.string.avisoLlegadaAutomaticaLDA).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the status screen, the plate read by the camera validates the arrival, sent as "IDENTIFICACION MATRICULA". */
    @Test
    public void arrivalByPlate() {
        BackOffice.assign(LDA, Host.IMEI);
        Host.openService(Host.launch(), LDA).onClickStatus(null);
        ServiceStatusActivity status = Host.next(ServiceStatusActivity.class);
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnValidarMatricula).getVisibility());
        status.onClickPlateValidation(null);
        LdaPlateValidatorActivity validator = Host.next(LdaPlateValidatorActivity.class);
        SurfaceHolder surface = ((SurfaceView) validator.findViewById(R.id.surfaceView)).getHolder();
        // Creating the surface starts the camera reading, and showText then feeds it the plate.
        // The validator finishes by itself once it accepts the plate.
        validator.surfaceCreated(surface);
        CameraSource.showText("7788 MNP");
        Host.waitFor(validator::isFinishing);
        validator.surfaceDestroyed(surface);
        // Robolectric does not deliver activity results on its own, so the validator's result code
        // is handed to the status screen here to trigger the arrival.
        shadowOf(status).receiveResult(new Intent(status, LdaPlateValidatorActivity.class), shadowOf(validator).getResultCode(), null);
        assertEquals("IDENTIFICACION MATRICULA", arrival().get("lda_tipo_llegada_percance"));
    }
}
