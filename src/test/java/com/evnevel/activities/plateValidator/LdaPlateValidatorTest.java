/*
 * Checks an LDA arrival confirmed by the plate the camera reads. A started service flagged
 * potencialLlegadaFotoLDA shows the validate-plate button on its status screen, and that button
 * starts LdaPlateValidatorActivity for OCR_PLATE_VALIDATION. Text pushed through
 * CameraSource.showText acts as what the camera reads. Only the service's plate finishes the
 * activity with RESULT_OK and sets plateValidationOK. Passing that result back to the status
 * screen reports the arrival. The arrive, statusScreen, tap and last helpers and the service JSON
 * come from ServiceStatusTest.
 */
package com.evnevel.activities.plateValidator;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evnevel.Global;
import com.evnevel.activities.services.ServiceStatusActivity;
import com.evnevel.business.CService;
import com.evnevel.comunication.EfiConfig;
import com.google.android.gms.vision.CameraSource;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The LDA arrival by the plate the camera reads. */
@RunWith(RobolectricTestRunner.class)
public class LdaPlateValidatorTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        // Each test starts with a reset stub and a freshly launched app.
        Host.launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theServicesPlateReadLocatesTheServiceAndAnotherPlateDoesNothing() {
        // The base service JSON gets the LDA company and the potencialLlegadaFotoLDA flag,
        // inserted just before the number field. It is then brought to state 'i', the code the
        // incoming-service tests read as started.
        CService s = arrive(MAPFRE.replace("\"MAPFRE\"", "\"LDA\"").replace("\"number\"", "\"potencialLlegadaFotoLDA\":\"SI\",\"number\""), 'i');
        ServiceStatusActivity status = statusScreen();
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnValidarMatricula).getVisibility());
        tap(status, R.id.btnValidarMatricula);
        IntentForResult asked = shadowOf(status).getNextStartedActivityForResult();
        assertEquals(Global.OCR_PLATE_VALIDATION, asked.requestCode);

        LdaPlateValidatorActivity camera = Host.show(LdaPlateValidatorActivity.class, asked.intent);
        SurfaceView surface = camera.findViewById(R.id.surfaceView);
        // Robolectric's fake surface holder never calls its callbacks, so surfaceCreated is called
        // by hand to let the activity start reading.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // A plate that is not the service's keeps the camera open and leaves the validation flag
        // unset.
        CameraSource.showText("1234 XYZ");
        Host.idle();
        assertFalse(camera.isFinishing());
        assertFalse(s.plateValidationOK);

        // The service's plate finishes the camera with RESULT_OK and marks the service as
        // validated.
        CameraSource.showText("4321 klm");
        Host.idle();
        assertTrue(camera.isFinishing());
        assertTrue(s.plateValidationOK);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // The camera's result is delivered back to the status screen. The server state becomes
        // "e", and the last report sent carries the LDA photo arrival type.
        shadowOf(status).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Host.waitFor(() -> "e".equals(BackOffice.serviceState(s.id)));
        assertEquals(EfiConfig.TIPO_LLEGADA_PERCANCE_LDA_FOTO, last(s.id).get("lda_tipo_llegada_percance"));
    }
}
