/*
 * Drives ServiceStatusActivity with helpers from ServiceStatusTest (arrive, statusScreen, tap,
 * text and the service JSON constants). The first test writes s.state directly and calls
 * refreshStatus for each state, collecting the visible step buttons. The second test taps Iniciar
 * on services whose back office state has changed in the meantime. It follows the result through
 * the state label, the advice dialog and the ws_process_service calls.
 */
package com.evnevel.business;

import static com.evnevel.activities.services.ServiceStatusTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.evnevel.Global;

import com.evnevel.activities.services.ServiceStatusActivity;
import com.evnevel.utils.common.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of status changes: which state may follow which, and what the centre's reply to a status change does. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStateTest {

    /**
     * Every step button in screen order; the shown list is built in this order, so each expected
     * row must list its ids in the same order.
     */
    private static final int[] STEPS = {R.id.btnAceptar, R.id.btnRechazar, R.id.btnIniciar, R.id.btnLocalizado,
            R.id.btnReparando, R.id.btnTrasladando, R.id.btnFinalizar};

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
    public void eachStateOffersOnlyTheStatesThatMayFollowIt() {
        CService s = arrive(MAPFRE, 'p');
        ServiceStatusActivity status = statusScreen();
        // Each row is a state followed by the buttons that must be visible in it; SS_FINALIZED has
        // none, so no step button may be shown.
        Object[][] offered = {
                {ServiceState.SS_RECEIVED, R.id.btnAceptar, R.id.btnRechazar},
                {ServiceState.SS_ACCEPTED, R.id.btnIniciar},
                {ServiceState.SS_STARTED, R.id.btnLocalizado},
                {ServiceState.SS_LOCATED, R.id.btnReparando, R.id.btnTrasladando, R.id.btnFinalizar},
                {ServiceState.SS_REPAIRING, R.id.btnTrasladando, R.id.btnFinalizar},
                {ServiceState.SS_TRANSPORTING, R.id.btnFinalizar},
                {ServiceState.SS_FINALIZED}};
        for (Object[] row : offered) {
            s.state = (Integer) row[0];
            status.refreshStatus();
            List<Object> shown = new ArrayList<>();
            for (int id : STEPS)
                if (status.findViewById(id).getVisibility() == View.VISIBLE)
                    shown.add(id);
            // subList(1, length) drops the state and leaves the expected ids; the message names
            // the state whose row failed.
            assertEquals("state " + row[0], Arrays.asList(row).subList(1, row.length), shown);
        }
    }

    @Test
    public void theCentresReplyE4OrE3DecidesTheState() {
        // the centre already holds the service finalized, so the device takes that state.
        CService done = arrive(MAPFRE, '1');
        ServiceStatusActivity status = statusScreen();
        // The back office now holds 'f' while the device still holds state '1'. Tapping Iniciar
        // sends the change, and the reply moves the device to finalized instead of started.
        BackOffice.changeState(done.id, 'f');
        tap(status, R.id.btnIniciar);
        Host.waitFor(() -> done.state == ServiceState.SS_FINALIZED && "Finalizado".equals(text(status, R.id.textViewEstado)));
        // The back office keeps 'f', so the start was not applied there either.
        assertEquals("f", BackOffice.serviceState(done.id));

        // the centre has cancelled the service, so the device does not start it; the cancellation closes its screen.
        CService cancelled = arrive(MAPFRE.replace("MAP-77", "MAP-78"), '1');
        ServiceStatusActivity status2 = statusScreen();
        BackOffice.cancel(cancelled.id);
        tap(status2, R.id.btnIniciar);
        Host.waitFor(() -> {
            AlertDialog advice = ShadowAlertDialog.getLatestAlertDialog();
            return advice != null && advice.isShowing() && shadowOf(advice).getMessage().toString().contains("MAP-78")
                    && shadowOf(advice).getMessage().toString().contains(Language.translateStatusToSpanish(ServiceState.canceled));
        });
        // Confirming the dialog is what finishes the screen and drops the service; Host.idle lets
        // that work run before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(status2.isFinishing());
        assertFalse(Global.business().getServices().containsKey(cancelled.id));
        // The device still reports estado i for the cancelled service, yet the back office's state
        // stays 'a' afterwards.
        Host.waitFor(() -> BackOffice.calls("ws_process_service").stream()
                .anyMatch(c -> c.get("id_servicio").equals("" + cancelled.id) && c.get("estado").equals("i")));
        assertEquals("a", BackOffice.serviceState(cancelled.id));
    }
}
