/*
 * Runs a step-by-step question flow built from a RisProcess and records each answer in the process
 * history, `process.process`. Each step is shown as a prompt with either a checkable list of next
 * steps or a free-text box. `onCreate` resets the diagnosis result shared through `Global`, builds
 * the process and shows its first step. `onClickNext` and `onClickReturn` move forward and back
 * through the history, and `onResume` reads the diagnosis result after the diagnosis screen
 * returns. An F1 or F2 step records elapsed seconds and asks ServiceUtil to change the current
 * service's state. `onPostExecuteChangeStatus` then serializes the process to JSON, sends it and
 * closes the screen.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ShowErrorsActivity;
import com.evnevel.activities.ui.CheckArrayAdapter;
import com.evnevel.activities.ui.CheckListviewItem;
import com.evnevel.business.CService;
import com.evnevel.business.RisProcess;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Date;

public class RisProcessActivity extends EfiActivity
{
    private ListView lwOptions;
    /**
     * Step on screen. It stays null until `onCreate` assigns it, and `onResume` checks for that
     * before reading its type.
     */
    private RisProcess.Step currentStep;
    /**
     * Backing list for `checkArrayAdapter`; `onClickNext` scans it for the first checked item.
     */
    private ArrayList<CheckListviewItem> options;
    private CheckArrayAdapter checkArrayAdapter;
    private RisProcess process;
    /**
     * Start time of the flow, used to compute `risProcessSeconds` when an F1 or F2 step is
     * reached.
     */
    private Date horaInicio;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_ris_process;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        lwOptions = findViewById(R.id.lwOptions);
        options = new ArrayList<CheckListviewItem>();
        this.checkArrayAdapter = new CheckArrayAdapter(this, R.layout.listviewcheckrow, options);
        lwOptions.setAdapter(this.checkArrayAdapter);

        // `onResume` treats a non-empty `resultadoUltimaDiagnosis` as a finished diagnosis.
        // Clearing it here keeps a value left from an earlier run from moving this flow forward.
        Global.instance.resultadoUltimaDiagnosis = "";
        Global.instance.tiempoUltimaDiagnosis = 0;
        Global.business().emailToSendReport = "";

        this.process = new RisProcess(Global.instance.advancedRisType);
        this.horaInicio = new Date();
        this.currentStep = this.process.initilize();
        ShowStep(this.currentStep);
    }

    private void RestoreLogo()
    {
        Intent intent = new Intent("com.ingeniapp.hbt_asitur");
        intent.putExtra("HBT_CMD", "IMG");
        intent.putExtra("HBT_ID", "X");
        intent.putExtra("HBT_VAL", "0");
        sendBroadcast(intent);
    }

    private void ShowStep(RisProcess.Step step)
    {
        // Texto pregunta
        TextView textStep = findViewById(R.id.textStep);
        // NI steps always show `text1`; other types show `text2` unless it is empty. For example,
        // `text1` "Q" with `text2` "" shows "Q".
        if (step.type.equals("NI"))
        {
            textStep.setText(step.text1);
        }
        else if (step.text2.equals(""))
        {
            textStep.setText(step.text1);
        }
        else
        {
            textStep.setText(step.text2);
        }

        // Respuesta abierta o cerrada
        boolean respuestaAbierta = step.type.equals("NQ");
        EditText txtText = findViewById(R.id.txtText);
        txtText.setText("");
        if (respuestaAbierta)
        {
            lwOptions.setVisibility(View.INVISIBLE);
            txtText.setVisibility(View.VISIBLE);
        }
        else
        {
            lwOptions.setVisibility(View.VISIBLE);
            txtText.setVisibility(View.INVISIBLE);
        }

        // Añade las opciones
        this.options.clear();
        this.checkArrayAdapter.clear();

        // On a D1 step with no pending diagnosis result, the diagnosis screen is opened at once
        // and the button is hidden. `onResume` re-evaluates the step when the screen comes back.
        if (step.type.equals("D1"))
        {
            Button btnDiagnostic = findViewById(R.id.btnDiagnostic);
            if (Global.instance.resultadoUltimaDiagnosis.equals(""))
            {
                iniciaProcesoDiagnosis();
                btnDiagnostic.setVisibility(View.INVISIBLE);
            }
            else
            {
                btnDiagnostic.setVisibility(View.VISIBLE);
            }
        }
        else if (step.type.equals("F1") || step.type.equals("F2"))
        {
            // Elapsed time uses integer division, so 125900 ms gives 125 seconds. With a current
            // service, the user is asked about comments before the service is finalized.
            if (step.type.equals("F1"))
            {
                Date horaFin = new Date();
                long milis = horaFin.getTime() - this.horaInicio.getTime();
                process.risProcessSeconds = milis / 1000;

                if (Global.business().currentService != null)
                {
                    confirmCommentsDialog();
                }

            }
            else if (step.type.equals("F2"))
            {
                // Seguir transporte
                Date horaFin = new Date();
                long milis = horaFin.getTime() - this.horaInicio.getTime();
                process.risProcessSeconds = milis / 1000;

                if (Global.business().currentService != null)
                {
                    ServiceUtil.changeStatusTask(this, Global.business().currentService, ServiceState.transporting);
                }
            }
        }
        else
        {
            // Other types list each next step as an option, using its `text1` and `id`. `getIndex`
            // turns a step id into the position that `getStep` reads.
            for (int nxt : step.next)
            {
                RisProcess.Step nxtStep = this.process.getStep(this.process.getIndex(nxt));
                this.options.add(new CheckListviewItem(nxtStep.text1, false, nxtStep.id));
                // With exactly one next step, that single option is added and the loop stops.
                if (step.next.length == 1)
                {
                    respuestaAbierta = nxtStep.type.equals("NQ");
                    break;
                }
            }
        }

        // Both calls make the list redraw with the rebuilt options.
        this.checkArrayAdapter.notifyDataSetChanged();
        this.lwOptions.invalidateViews();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one. "No" finalizes at once, while
     * "Si" opens the comments dialog, which finalizes after its accept button.
     */
    private void confirmCommentsDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Reparación In Situ")
                .setMessage("¿Desea añadir algún comentario?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finalizar();
                    }
                })
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showCommentsDialog();
                    }
                })
                .show();
    }

    /**
     * Only acceptButton continues. It closes the dialog, stores the text in destineComments and
     * then finalizes.
     */
    private void showCommentsDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View viewInflated = getLayoutInflater().inflate(R.layout.ris_comments_dialog, null);
        alert.setView(viewInflated);
        final AlertDialog dialog = alert.create();

        final EditText commentsEditText = viewInflated.findViewById(R.id.commentsEditText);
        Button acceptButton = viewInflated.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String comments = commentsEditText.getText().toString();
                // Comments are put on the shared service before `finalizar` runs, so they are on
                // that object when the status change is requested.
                Global.business().currentService.destineComments = comments;
                finalizar();
            }
        });
        dialog.show();
    }

    /**
     * Relies on `currentService` being non-null; both callers are reached only from the dialog
     * opened when it was. One company value gets assistance type IN-SITU and every other company
     * gets AUXILIO, then the finalized state is requested.
     */
    private void finalizar(){

        if (Global.business().currentService.company.equals("ASITUR")){
            Global.business().currentService.assistanceType = "IN-SITU";
        }
        else{
            Global.business().currentService.assistanceType = "AUXILIO";
        }

        ServiceUtil.changeStatusTask(this, Global.business().currentService, ServiceState.finalized, null, null, 1, 0);
    }

    /**
     * Clears the previous result first so that, when this screen resumes, `onResume` only advances
     * on a result from this new diagnosis.
     */
    private void iniciaProcesoDiagnosis()
    {
        Global.instance.resultadoUltimaDiagnosis = "";
        Global.instance.tiempoUltimaDiagnosis = 0;
        Intent intent = new Intent(this, ShowErrorsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The button starts hidden on every resume and is shown only by the checks below.
        Button btnDiagnostic = findViewById(R.id.btnDiagnostic);
        btnDiagnostic.setVisibility(View.INVISIBLE);

        if (this.currentStep == null) return;
        if (this.currentStep.type.equals("D1") || this.currentStep.type.equals("D2") || this.currentStep.type.equals("D3"))
        {
            // For D1, D2 and D3 steps, the button stays available while there is no result yet or
            // the result is D2 or D3.
            if (Global.instance.resultadoUltimaDiagnosis.equals("") || Global.instance.resultadoUltimaDiagnosis.equals("D2") || Global.instance.resultadoUltimaDiagnosis.equals("D3"))
            {
                btnDiagnostic.setVisibility(View.VISIBLE);
            }

            // A result is mapped to a next step by `getDiagnosticStep`. A null mapping leaves the
            // button visible so the diagnosis can be run again. Otherwise the diagnosis time is
            // stored, the step is recorded with the text box content, and it is shown.
            if (!Global.instance.resultadoUltimaDiagnosis.equals(""))
            {
                EditText txtText = findViewById(R.id.txtText);
                RisProcess.Step nextStep = this.process.getDiagnosticStep(Global.instance.resultadoUltimaDiagnosis);
                if (nextStep == null)
                    btnDiagnostic.setVisibility(View.VISIBLE);
                else
                {
                    this.process.diagnosticSeconds = Global.instance.tiempoUltimaDiagnosis;
                    this.currentStep = nextStep;
                    this.process.addStep(this.currentStep.id, txtText.getText().toString());
                    ShowStep(this.currentStep);
                }
            }
        }
    }

    public void onClickDiag(View v)
    {
        iniciaProcesoDiagnosis();
    }

    /**
     * With one entry or fewer in the history, the screen is left. Otherwise the last entry is
     * removed and the step of the new last entry is shown. For example, history [A, B, C] becomes
     * [A, B] and B is shown.
     */
    public void onClickReturn(View v)
    {
        // Volver.
        if (this.process.process.size() <= 1) {
            super.onClickReturn();
        }
        else
        {
            Button btnDiagnostic = findViewById(R.id.btnDiagnostic);
            btnDiagnostic.setVisibility(View.INVISIBLE);
            this.process.process.remove(this.process.process.size() - 1);
            this.currentStep = this.process.process.get(this.process.process.size() - 1).step;
            ShowStep(this.currentStep);
        }
    }

    /**
     * Uses the id of the first checked option and does nothing if none is checked.
     */
    public void onClickNext(View v)
    {
        // Siguiente.
        int optionSelected = -1;
        for (CheckListviewItem item : this.options)
        {
            if (item.checked) {
                optionSelected = item.id;
                break;
            }
        }
        if (optionSelected == -1)
            return;

        // Clearing the shared result keeps `onResume` from applying an old diagnosis to the newly
        // chosen step.
        Global.instance.resultadoUltimaDiagnosis = "";
        Global.instance.tiempoUltimaDiagnosis = 0;

        EditText txtText = findViewById(R.id.txtText);
        // The typed text is saved into the last history entry before `addStep` records the chosen
        // step with empty text.
        this.process.process.get(this.process.process.size() - 1).text = txtText.getText().toString();
        this.currentStep = this.process.getStep(this.process.getIndex(optionSelected));
        this.process.addStep(this.currentStep.id, "");
        ShowStep(this.currentStep);
    }

    @Override
    public void onPreExecuteChangeStatus() {

    }

    @Override
    public void onPostExecuteChangeStatus(String message, CService s, ServiceState newState, int inSitu, int km) {
        if (newState == ServiceState.transporting)
            Global.business().currentService.inSitu = -1;
        else if (newState == ServiceState.repairing)
            Global.business().currentService.inSitu = 1;

        Global.business().sendServiceToTecofisaTask(getApplicationContext(), s, inSitu, km);
        this.process.diagnoticResult = Global.business().getJsonDiagnostic(getThis(), Global.business().currentService.id);
        this.process.diagnoticResult = this.process.diagnoticResult.replace("\\", "");

        // `allSteps` is emptied before serialization, so the JSON carries the recorded history but
        // an empty step catalogue.
        this.process.allSteps.clear();
        if (this.process.process.size() > 0)
        {
            // The first and last recorded steps get `text2` copied over `text1`. An empty `text2`
            // therefore leaves an empty `text1` in the report.
            this.process.process.get(0).step.text1 = this.process.process.get(0).step.text2;
            this.process.process.get(this.process.process.size() - 1).step.text1 = this.process.process.get(this.process.process.size() - 1).step.text2;
        }
        String jsonProcess = Json.serialize(this.process);
        try {
            CService currentService = Global.business().currentService;
            // The report email was cleared in `onCreate` and is sent as whatever value it holds
            // now. A failure is logged, and the screen closes either way.
            Global.business().sendRis(this, currentService.id, currentService.company, currentService.number, currentService.codIntervencion, jsonProcess, Global.business().emailToSendReport);
        } catch (Exception e) {
            Log.write(this.getThis(), e);
        }
        finish();
    }
}
