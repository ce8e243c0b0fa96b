/*
 * Takes a MAPFRE service that arrived at a fixed GPS point onto its signature screen, using
 * ServiceStatusTest's helpers to reach the status screen. The test fills the DNI, vehicle type and
 * both drawing pads, then accepts. It checks the values on the in-memory CService and on its row
 * in the local database. It then reopens the screen, runs it through a full lifecycle and accepts
 * again, proving the stored values survive. Last, it finalizes with reason AUSENTE and compares
 * what the back office received. pad and draw find each CanvasView by its position inside its
 * layout and feed it a touch stroke.
 */
package com.evnevel.activities.services;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.utils.widgets.CanvasView;

import java.util.Map;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The origin part (DNI, damage sketch on the vehicle, client signature), kept with the service and sent on finalize. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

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
    public void theSketchAndSignatureAtOriginAreSavedAndSentOnFinalize() throws Exception {
        gpsAt(40.4168, -3.7038);
        CService s = arrive(MAPFRE, 'e');
        ServiceStatusActivity status = statusScreen();
        tap(status, R.id.btnParte);
        SignatureActivity sign = Host.next(SignatureActivity.class);
        ((TextView) sign.findViewById(R.id.dniEditText)).setText("12345678Z");
        select(sign, R.id.vehicleTypeSpinner, "Moto");
        draw(sign, R.id.vehicleCanvasLayout);
        draw(sign, R.id.clientCanvasLayout);
        sign.onClickAccept(null);
        assertEquals("12345678Z", s.contactDni);
        assertEquals("1", s.vehicleReportType);
        assertFalse(s.damageReport.isEmpty());
        assertFalse(s.clientSignature.isEmpty());
        // Reading the row back from localDB.servicios shows that accept wrote to the database, not
        // only to the object in memory.
        CService stored = Global.business().localDB.servicios.select(s.id);
        assertEquals(s.damageReport, stored.damageReport);
        assertEquals(s.clientSignature, stored.clientSignature);

        // opened again, left a while and accepted: the stored type, sketch and signature stay
        ActivityController<SignatureActivity> again = Robolectric.buildActivity(SignatureActivity.class,
                new Intent(Host.app(), SignatureActivity.class).putExtra("type", 0)).setup();
        // Idling lets the new screen load the stored values before the spinner and pad are read.
        Host.idle();
        assertEquals(1, ((Spinner) again.get().findViewById(R.id.vehicleTypeSpinner)).getSelectedItemPosition());
        assertFalse(((CanvasView) pad(again.get(), R.id.vehicleCanvasLayout)).encode().isEmpty());
        // The full pause, stop, restart, start and resume cycle must not clear the restored pads.
        // Otherwise the accept below would overwrite the sketch and signature with empty values.
        again.pause().stop().restart().start().resume();
        Host.idle();
        again.get().onClickAccept(null);
        assertEquals("1", s.vehicleReportType);
        assertFalse(s.damageReport.isEmpty());
        assertFalse(s.clientSignature.isEmpty());

        tap(status, R.id.btnFinalizar);
        ServiceReportActivity report = Host.next(ServiceReportActivity.class);
        select(report, R.id.spinnerAsistanceTypes, "AUSENTE");
        tap(report, R.id.btnAccept);
        // The closing report is read only after the back office records state "f" for the service,
        // so the comparisons below see the finished request.
        Host.waitFor(() -> "f".equals(BackOffice.serviceState(s.id)));
        Map<String, String> closing = BackOffice.finalizeReport(s.id);
        assertEquals("12345678Z", closing.get("dni"));
        assertEquals("1", closing.get("tipo_vehiculo"));
        // All whitespace is stripped on both sides, so only the encoded characters have to match,
        // whatever line breaks the sent text gained.
        assertEquals(s.damageReport.replaceAll("\\s", ""), closing.get("parte_danos").replaceAll("\\s", ""));
        assertEquals(s.clientSignature.replaceAll("\\s", ""), closing.get("firma_cliente").replaceAll("\\s", ""));
    }

    /** The pad the screen put in that layout. */
    static View pad(Activity screen, int layoutId) {
        // The layout may hold other views besides the pad.
        ViewGroup layout = screen.findViewById(layoutId);
        // The pad is taken as the layout's last child, which assumes the screen adds it after any
        // static children.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /** A stroke on the pad the screen put in that layout. */
    static void draw(Activity screen, int layoutId) {
        View pad = pad(screen, layoutId);
        // All three events share the down time t. The down lands at (10,10), the move goes to
        // (80,40) at t+10, and the up comes at t+20, giving a single stroke with a visible line.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 40, 0));
    }
}
