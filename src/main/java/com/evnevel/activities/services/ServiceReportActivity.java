/*
 * Report screen for closing the current service held in Global.business(). onCreate picks the
 * assistance-type list from the service's company and inSitu value, shows the extra action,
 * incident and fault spinners only for the company matching EfiConfig.TAG_AXA_SPAIN, and starts
 * TaskDistance to fetch the distance driven. onClickAccept copies the user's choices and comments
 * into the service; a "REMOLQUE" choice saves it and moves on to ServiceDestineInfoActivity, while
 * any other choice asks ServiceUtil to set the finalized state. The result comes back through
 * onPostExecuteChangeStatus, which saves and sends the service and closes the screen on success.
 * TaskDistance writes the kilometre values into the same service object that onClickAccept later
 * submits.
 */
package com.evnevel.activities.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.business.CServiceDistances;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.google.gson.Gson;

import evnevel.com.R;

public class ServiceReportActivity extends EfiActivity {

    /**
     * Stays null when onCreate returns early, which makes onClickAccept return without doing
     * anything.
     */
    private CService service = null;

    private Spinner axaTipoAccionSpinner;
    private TextView axaTipoAccionTextView;
    private Spinner axaTipoIncidenteSpinner;
    private TextView axaTipoIncidenteTextView;
    private Spinner axaTipoAveriaSpinner;
    private TextView axaTipoAveriaTextView;
    private Spinner spinnerAsistanceTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current service there is nothing to report, so setup stops before any view is
        // bound or any task started.
        if ((Global.business() == null) || (Global.business().currentService == null))
            return;
        service = Global.business().currentService;
        spinnerAsistanceTypes = (Spinner) findViewById(R.id.spinnerAsistanceTypes);
        int asistanceTypes = 0;
        // Only one company string selects the second group of arrays. Within each group, inSitu 1
        // and 0 pick their own arrays and any other value picks the general one; for example,
        // another company with inSitu 0 gets asistanceTypes12.
        if (!service.company.equals("ASITUR")) {
            if (service.inSitu == 1)
                asistanceTypes = R.array.asistanceTypes11;
            else if (service.inSitu == 0)
                asistanceTypes = R.array.asistanceTypes12;
            else
                asistanceTypes = R.array.asistanceTypes1;
        } else {
            if (service.inSitu == 1)
                asistanceTypes = R.array.asistanceTypes21;
            else if (service.inSitu == 0)
                asistanceTypes = R.array.asistanceTypes22;
            else
                asistanceTypes = R.array.asistanceTypes2;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, asistanceTypes, R.layout.textviewspinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAsistanceTypes.setAdapter(adapter);
        spinnerAsistanceTypes.setSelection(0);

        // Shows the loading text until TaskDistance replaces it with the distance or hides the
        // label.
        TextView lbl = (TextView) findViewById(R.id.lblDistance4);
        lbl.setText(getString(R.string.lblDistancia4Loading));

        this.checkAxaTipoAccion();

        new TaskDistance().execute();
    }

    private void checkAxaTipoAccion() {
        axaTipoAccionTextView = (TextView) findViewById(R.id.axaTipoAccionTextView);
        axaTipoAccionSpinner = (Spinner) findViewById(R.id.axaTipoAccionSpinner);

        axaTipoIncidenteTextView = (TextView) findViewById(R.id.axaTipoIncidenteTextView);
        axaTipoIncidenteSpinner = (Spinner) findViewById(R.id.axaTipoIncidenteSpinner);

        axaTipoAveriaTextView = (TextView) findViewById(R.id.axaTipoAveriaTextView);
        axaTipoAveriaSpinner = (Spinner) findViewById(R.id.axaTipoAveriaSpinner);

        if (service.company.equals(EfiConfig.TAG_AXA_SPAIN)) {
            axaTipoAccionTextView.setVisibility(View.VISIBLE);
            axaTipoAccionSpinner.setVisibility(View.VISIBLE);

            axaTipoIncidenteTextView.setVisibility(View.VISIBLE);
            axaTipoIncidenteSpinner.setVisibility(View.VISIBLE);

            axaTipoAveriaTextView.setVisibility(View.VISIBLE);
            axaTipoAveriaSpinner.setVisibility(View.VISIBLE);

            // Each incident choice reloads the fault spinner with the list that belongs to that
            // incident.
            axaTipoIncidenteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    updateArrayAdapterTipoAverriaSpinner(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            axaTipoAccionTextView.setVisibility(View.GONE);
            axaTipoAccionSpinner.setVisibility(View.GONE);

            axaTipoIncidenteTextView.setVisibility(View.GONE);
            axaTipoIncidenteSpinner.setVisibility(View.GONE);

            axaTipoAveriaTextView.setVisibility(View.GONE);
            axaTipoAveriaSpinner.setVisibility(View.GONE);
        }
    }

    private void updateArrayAdapterTipoAverriaSpinner(int i) {
        // Spinner positions start at 0 and the arrays are numbered from 1, so position 2 loads
        // "axaTipoAveria3"; an array must exist for every incident position, because a missing one
        // yields id 0.
        String arrayResource = "axaTipoAveria" + (i + 1);
        int id = getResources().getIdentifier(arrayResource, "array", getPackageName());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, id, R.layout.textviewspinner);
        axaTipoAveriaSpinner.setAdapter(adapter);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_service_report;
    }

    public void onClickAccept(View v) {
        try {
            if (Global.business() == null)
                return;
            CService service = null;
            if (this.service != null) {
                // Puts this screen's service back as the global current one, so that the code
                // reached from here works on the same object.
                Global.business().currentService = this.service;
                service = Global.business().currentService;
            }
            if ((service == null))
                return;

            final Spinner spinnerAsistanceTypes2 = (Spinner) findViewById(R.id.spinnerAsistanceTypes);
            // An empty first entry counts as no choice, so nothing is submitted.
            if (spinnerAsistanceTypes2.getSelectedItem().toString().equals(""))
                return;

            service.assistanceType = spinnerAsistanceTypes2.getSelectedItem().toString();
            if (service.company.equals(EfiConfig.TAG_AXA_SPAIN)) {
                service.tipoAccionAxa = getOpcionesFinalizarAxa();
            }

            EditText txt = (EditText) findViewById(R.id.txtComments);
            service.reportComments = txt.getEditableText().toString();
            // For these two types the destination becomes the incident place itself, using the
            // longer wording when gav is 1.
            if (spinnerAsistanceTypes2.getSelectedItem().toString().equals("AUXILIO") || spinnerAsistanceTypes2.getSelectedItem().toString().equals("AUSENTE")) {
                if (service.gav == 1)
                    service.realDestineType = "LUGAR DE PERCANCE";
                else
                    service.realDestineType = "PERCANCE";
            }
            // Towing needs destination details, so the service is saved and the next screen takes
            // over; finish keeps Back from returning to this report.
            if (spinnerAsistanceTypes2.getSelectedItem().toString().equals("REMOLQUE")) {
                Global.business().updateService(service);
                startActivity(new Intent(this, ServiceDestineInfoActivity.class));
                finish();
            } else {
                changeStatusTask(service);
            }
        } catch (Exception e) {
            Log.write(getThis(), e);
        }
    }

    private void changeStatusTask(CService service) {
        Button btn = (Button) findViewById(R.id.btnAccept);
        // OnFrameStart runs before the check because progressDialog may still be null afterwards.
        OnFrameStart();
        if (progressDialog != null)
            progressDialog.show();
        // Disabled until onPostExecuteChangeStatus enables it again, so one tap sends only one
        // status change.
        btn.setEnabled(false);

        ServiceUtil.changeStatusTask(ServiceReportActivity.this, service, ServiceState.finalized);
    }

    @Override
    public void onPostExecuteChangeStatus(String ret, CService service, ServiceState state, int inSitu, int km) {
        // A non-empty reply counts as success; a failure while saving or sending is only logged,
        // and the screen still closes below.
        if ((ret != null && !ret.isEmpty())) {
            try {
                Global.business().updateService(service);
                Global.business().sendServiceToTecofisaTask(getApplicationContext(), service, 0, 0);
            } catch (Exception ie) {
                Log.write(getApplicationContext(), ServiceReportActivity.this.getClass() + " => "
                        + ie.toString());
            }
        }
        Button btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setEnabled(true);
        if (progressDialog != null)
            progressDialog.dismiss();
        if ((ret != null && !ret.isEmpty()))
            finish();
        else {
            // The screen stays open, so the report can be sent again.
            Utils.showToast(getApplicationContext(), R.string.error_servidor);
        }
    }

    private String getOpcionesFinalizarAxa() {
        // Action and incident are sent as 1-based positions, while the fault is sent as a code
        // taken from the matching "Cod" array. For example, action position 0, incident position 1
        // and fault position 4 read "axaTipoAveria2Cod"[4] and give "1|2|" followed by that code.
        // Each code array must line up index by index with the list that the fault spinner shows.
        int position = axaTipoAccionSpinner.getSelectedItemPosition() + 1;
        int positionIncidente = axaTipoIncidenteSpinner.getSelectedItemPosition() + 1;
        String arrayResource = "axaTipoAveria" + positionIncidente + "Cod";
        int id = getResources().getIdentifier(arrayResource, "array", getPackageName());
        String[] codigosTipoAveria = getResources().getStringArray(id);
        String tipoAveriaCod = codigosTipoAveria[axaTipoAveriaSpinner.getSelectedItemPosition()];
        String response = position + "|" + positionIncidente + "|" + tipoAveriaCod;
        return response;
    }

    public void onClickEmail(View v) {
        final Intent i = new Intent(this, InsertEmailActivity.class);
        ServiceReportActivity.this.startActivity(i);
    }

    private class TaskDistance extends AsyncTask<Void, String, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(Void... nothings) {
            // Runs on a background thread and uses the global current service, which onCreate has
            // already checked is non-null.
            return Global.ws().getServiceDistances(Global.business().getNrotel(), Global.business().currentService.id);
        }

        protected void onPostExecute(final String distances) {
            // A null or empty reply leaves the label showing the loading text.
            if (distances != null && !distances.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    CServiceDistances register = gson.fromJson(distances, CServiceDistances.class);
                    final TextView lbl = (TextView) findViewById(R.id.lblDistance4);
                    if (register != null) {

                        // When there is no real distance, the informed one is used; if both are
                        // null, the replace call below throws and the catch logs it.
                        if (register.distanceTotalReal == null) {
                            register.distanceTotalReal = register.distanceTotalInformed;
                        }
                        // Strips the unit words and every space, so "12,5 km" becomes "12,5" and
                        // "30 kilómetros" becomes "30".
                        String kms = register.distanceTotalReal.replace("km", "");
                        kms = kms.replace("kil\u00f3metros", "");
                        kms = kms.replace(" ", "");
                        // Written into the service field, which onClickAccept later puts back as
                        // the current service and submits.
                        service.vehicleKms = kms;
                        service.kmCierreAxa = kms;

                        lbl.setText(getString(R.string.lblDistancia4) + " " + register.distanceTotalReal);
                    } else
                        lbl.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.write(getThis(), "GetDistances: " + e.toString());
                }
            }
        }
    }
}
