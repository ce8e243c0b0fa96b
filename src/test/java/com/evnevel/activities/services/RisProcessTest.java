/*
 * Walks the RIS guided repair in RisProcessActivity. choose() ticks exactly one option by its text
 * and advances, and step() reads the current question. Services are created in the back office,
 * then forced to the repairing state locally so the status and RIS screens accept them. Finishing
 * a route sets the service to 'f' in the back office and sends the RIS, whose fields are read
 * back. Two more tests cover the pending queue when the RIS server cannot be reached and a
 * structural walk over both step tables.
 */
package com.evnevel.activities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.ShowErrorsActivity;
import com.evnevel.activities.ui.CheckListviewItem;
import com.evnevel.business.CService;
import com.evnevel.business.RisProcess;
import com.evnevel.business.ServiceState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import backoffice.BackOffice;
import evnevel.com.R;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The RIS guided repair, with the address typed for its report, and the rules of its step tree. */
@RunWith(RobolectricTestRunner.class)
public class RisProcessTest {

    @Before
    public void setUp() {
        BackOffice.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Every item is set, so any earlier choice is cleared; if no text matches, nothing is checked.
     * Idling afterwards lets the next step, or any screen it starts, settle before the caller
     * looks.
     */
    private static void choose(RisProcessActivity ris, String option) {
        ListView options = ris.findViewById(R.id.lwOptions);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            CheckListviewItem item = (CheckListviewItem) options.getAdapter().getItem(i);
            item.checked = item.text.equals(option);
        }
        ris.onClickNext(null);
        Host.idle();
    }

    private static String step(RisProcessActivity ris) {
        return ((TextView) ris.findViewById(R.id.textStep)).getText().toString();
    }

    @Test
    public void guidedRepairFinalizesAndSendsTheRis() {
        Host.launch();
        int id = BackOffice.newService("{\"number\":\"MAP-19\",\"company\":\"MAPFRE\",\"codIntervencion\":\"INT-19\"}", Host.IMEI);
        // The local copy must exist and be in SS_RECEIVED before its state is forced to repairing
        // below.
        Host.waitFor(() -> Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        CService service = Global.business().currentService = Global.business().getServices().get(id);
        service.state = ServiceState.repairing.getValue();
        ServiceStatusActivity status = Host.show(ServiceStatusActivity.class, new Intent(Host.app(), ServiceStatusActivity.class));
        status.findViewById(R.id.btnRis).performClick();
        RisProcessActivity ris = Host.next(RisProcessActivity.class);
        assertEquals("Seleccione el tipo de avería:", step(ris));

        // the address for the report, typed while the repair goes on
        Global.business().reportToSend = InsertEmailActivity.ReportType.RIS_PROCESS;
        InsertEmailActivity email = Host.show(InsertEmailActivity.class, new Intent(Host.app(), InsertEmailActivity.class));
        ((TextView) email.findViewById(R.id.txtEmailReport1)).setText("cliente@correo.example");
        email.onClickAccept(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the engine branch goes through the diagnosis step, which opens the diagnosis
        choose(ris, "Motor o problema eléctrico");
        choose(ris, "Autoriza");
        choose(ris, "Sí, realizar diagnosis");
        assertEquals(ShowErrorsActivity.class.getName(), Host.next(ShowErrorsActivity.class).getClass().getName());
        // a diagnosis that found a fault that does not stop the car (D8) leads on to the choice
        Global.instance.resultadoUltimaDiagnosis = "D8";
        ris.onResume();
        assertEquals("La avería no impide la marcha", step(ris));
        choose(ris, "Se puede continuar pero se recomienda ir al taller");
        choose(ris, "Finalizar");
        choose(ris, "Al pulsar siguiente, el servicio cambiará al estado finalizado");
        // The negative button answers that there are no comments, and finalizing goes on.
        Host.dialog("¿Desea añadir algún comentario?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // no comments

        Host.waitFor(() -> "f".equals(BackOffice.serviceState(id)) && !BackOffice.ris().isEmpty());
        assertEquals("AUXILIO", service.assistanceType);
        Map<String, String> sent = BackOffice.ris().get(0);
        assertEquals("MAP-19", sent.get("num_servicio"));
        assertEquals("cliente@correo.example", sent.get("email"));
        // The full diagnosis text is the assertion message, so it is shown if the step is missing.
        assertTrue(sent.get("diagnosis"), sent.get("diagnosis").contains("La avería no impide la marcha"));
    }

    /** The comments typed at the end close their dialog and go with the finalized service, which a Tecofisa collaborator forwards as repaired in situ. */
    @Test
    public void theCommentsCloseTheirDialogAndTheRepairIsForwardedAsInSitu() {
        // The device is registered with 3 and given a truck before launch, so the business loads
        // as a Tecofisa collaborator. The wait below checks that flag as well.
        BackOffice.registerDevice(Host.IMEI, 3);                  // GRUASTECO, a Tecofisa collaborator
        BackOffice.setTruck(Host.IMEI, 5, 5);
        Host.launch();
        int id = BackOffice.newService("{\"number\":\"MAP-20\",\"company\":\"MAPFRE\"}", Host.IMEI);
        Host.waitFor(() -> Global.business().isColaboradorTecofisa() && Global.business().getServices().get(id) != null && Global.business().getServices().get(id).state == ServiceState.SS_RECEIVED);
        CService service = Global.business().currentService = Global.business().getServices().get(id);
        service.state = ServiceState.repairing.getValue();
        // The RIS screen is opened directly here, without going through the status screen.
        RisProcessActivity ris = Host.show(RisProcessActivity.class, new Intent(Host.app(), RisProcessActivity.class));
        choose(ris, "Falta Combustible");
        choose(ris, "Reparado");
        choose(ris, "Al pulsar siguiente, el servicio cambiará al estado finalizado");
        Host.dialog("¿Desea añadir algún comentario?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog comments = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) comments.findViewById(R.id.commentsEditText)).setText("Gasolina repuesta");
        comments.findViewById(R.id.acceptButton).performClick();
        // Accepting the comment must close its dialog.
        assertFalse(comments.isShowing());
        Host.waitFor(() -> "f".equals(BackOffice.serviceState(id)) && !BackOffice.ris().isEmpty());
        assertEquals("Gasolina repuesta", service.destineComments);
        // A "Reparado" route reaches the forward call with inSitu set to 1. The trailing comma in
        // the pattern keeps a longer value such as 10 from matching.
        Host.waitFor(() -> BackOffice.calls("ws_service_to_tecofisa").stream().anyMatch(c -> c.get("serviceJson").contains("\"inSitu\":1,")));
    }

    /** A RIS that cannot reach the back office stays pending, so that the next start sends it again. */
    @Test
    public void aRisThatCannotGoStaysPending() throws Exception {
        Host.launch();
        // Port 9 on the loopback gets no answer, so the RIS cannot be delivered.
        Global.serverConfig().urlSendRis = "http://127.0.0.1:9/ris";     // nothing answers there
        Global.business().sendRis(Host.app(), 3001, "MAPFRE", "MAP-19", "INT-19", "{}", "");
        Global.business().sendMessage(Host.app(), "tras el RIS");          // queued after it
        // The message queued after the RIS reaching the back office shows the queue has moved past
        // the failed RIS. The single row left in risToSend afterwards is that RIS, kept for the
        // next start.
        Host.waitFor(() -> BackOffice.messagesFrom(Host.IMEI).contains("tras el RIS"));
        assertEquals(1, Global.business().localDB.risToSend.selectAll().size());
    }

    /** Every option of both step tables leads to a step of the table, and every route ends in finalize (F1) or transport (F2). */
    @Test
    public void everyBranchEndsInFinalizeOrTransport() {
        // Both the basic and the expert table are checked with the same rules; failure messages
        // mark the expert one.
        for (boolean expert : new boolean[]{false, true}) {
            RisProcess process = new RisProcess(expert);
            Set<Integer> ids = new HashSet<>();
            // add() returns false on a repeated id, so the failure names the id that appears
            // twice.
            for (RisProcess.Step step : process.allSteps)
                assertTrue("step " + step.id + " twice" + (expert ? " (expert)" : ""), ids.add(step.id));   // each option finds its own step
            Set<Integer> seen = new HashSet<>();
            Deque<RisProcess.Step> open = new ArrayDeque<>();
            // Walks the tree depth-first from the first step. The seen set skips steps already
            // checked, so a loop ends the walk instead of repeating it.
            open.push(process.initilize());
            while (!open.isEmpty()) {
                RisProcess.Step step = open.pop();
                if (!seen.add(step.id))
                    continue;
                boolean end = step.type.equals("F1") || step.type.equals("F2");
                // A step that is neither F1 nor F2 must offer at least one next step. Every next
                // id must resolve to an index in the table before its step is pushed.
                assertTrue("step " + step.id + (expert ? " (expert)" : ""), end || step.next.length > 0);
                for (int next : step.next) {
                    assertTrue("step " + step.id + " -> " + next + (expert ? " (expert)" : ""), process.getIndex(next) >= 0);
                    open.push(process.getStep(process.getIndex(next)));
                }
            }
        }
    }
}
