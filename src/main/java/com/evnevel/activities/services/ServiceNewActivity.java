/*
 * Form for requesting a new service: the user fills in the expedient, insurer, vehicle, contact
 * and incident location, and the form sends them to the web service. onCreate fills the province
 * spinner from a resource array, while the insurer spinner is filled in the background by
 * TaskUpdateInsuranceFirms on each resume and on demand. onClickAccept reads every field into the
 * activity's fields on the UI thread and checks the required ones; TaskAddService then runs
 * addService on a background thread, which reads those same fields, stores the server reply in ret
 * and posts the reaction back to the UI thread.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.Arrays;
import java.util.List;

public class ServiceNewActivity extends EfiActivity {

    /**
     * Written by onClickAccept just before TaskAddService starts, and read by addService on its
     * background thread.
     */
    private String expedient;
    private String insuranceFirm;
    private String plate;
    private String model;
    private String brand;
    private String color;
    private String name;
    private String telephone;
    private String addres;
    private String town;
    private String province;

    /**
     * Reply code from the last serviceRequest call; it is written on the background thread and
     * read in the runnable posted to the UI thread.
     */
    private String ret = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Spinner spinnerProvincia = (Spinner) findViewById(R.id.spinnerIncidentProvince);
        ArrayAdapter<String> dataAdapterProvincia = new ArrayAdapter<>(this, R.layout.textviewspinner, listadoProvincias());
        spinnerProvincia.setAdapter(dataAdapterProvincia);

        EditText txtExpedient = (EditText) findViewById(R.id.txtExpedient);
        txtExpedient.requestFocus();
    }

    /**
     * The insurer list is reloaded on every resume, as well as on demand through onClickUpdate.
     * The insurer already chosen stays chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        new TaskUpdateInsuranceFirms().execute();
    }

    public void onClickAccept(View view) {

        try {

            expedient = ((EditText) findViewById(R.id.txtExpedient)).getText().toString();
            // If the insurer list has not loaded yet, the spinner has no selected item, so
            // toString throws; the catch below logs it and nothing is sent.
            insuranceFirm = ((Spinner) findViewById(R.id.spinnerInsuranceFirms)).getSelectedItem().toString();
            plate = ((EditText) findViewById(R.id.txtPlate)).getText().toString();
            model = ((EditText) findViewById(R.id.txtModel)).getText().toString();
            brand = ((EditText) findViewById(R.id.txtBrand)).getText().toString();
            color = ((EditText) findViewById(R.id.txtColor)).getText().toString();
            name = ((EditText) findViewById(R.id.txtContactName)).getText().toString();
            telephone = ((EditText) findViewById(R.id.txtContactTelephone)).getText().toString();
            addres = ((EditText) findViewById(R.id.txtIncidentAddres)).getText().toString();
            town = ((EditText) findViewById(R.id.txtIncidentTown)).getText().toString();
            province =((Spinner) findViewById(R.id.spinnerIncidentProvince)).getSelectedItem().toString();

            // Model, brand and color are the only fields not required; any other empty field shows
            // the dialog instead of sending.
            boolean correct = !expedient.equals("") &&
                    (!insuranceFirm.equals("")) &&
                    (!plate.equals("")) &&
                    (!name.equals("")) &&
                    (!telephone.equals("")) &&
                    (!addres.equals("")) &&
                    (!town.equals("")) &&
                    (!province.equals(""));
            if (correct)
                new TaskAddService().execute();
            else {
                AlertDialog.Builder building = new AlertDialog.Builder(this);
                // Since the dialog is not cancelable, its OK button is the only way to close it,
                // and the button does nothing else.
                building.setMessage("Debe rellenar todos los datos")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                AlertDialog alert = building.create();
                alert.show();
            }

        } catch (Exception e) {
            Log.write(getThis(), e);
        }
    }

    private List<String> listadoProvincias() {
        String[] provinciasArray = getResources().getStringArray(R.array.provinces);
        // Arrays.asList gives a fixed-size list backed by the resource array, which is enough for
        // a read-only spinner.
        List<String> provinces = Arrays.asList(provinciasArray);
        return provinces;
    }

    private void addService() {
        // Cleared before each call so that a reply from an earlier attempt cannot be mistaken for
        // this one.
        ret = "";
        try {
            ret = Global.ws().serviceRequest(
                    Global.business().getNrotel(),
                    expedient,
                    insuranceFirm,
                    plate,
                    model,
                    brand,
                    color,
                    name,
                    telephone,
                    addres,
                    town,
                    province);
        } catch (Exception e) {
            // When serviceRequest throws, ret stays empty and is handled like E1 below.
            Log.write(getThis(), e);
        }

        // E1, the empty string left by a failed call, and E7 show a message and keep the form
        // open. Any other result closes the activity.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views can only be touched on the UI thread, and this method runs inside
                // doInBackground, so the result is handled in a posted runnable.
                if (ret.equals("E1") || ret.isEmpty())
                    Utils.showMessage(ServiceNewActivity.this, getString(R.string.add_service_error_E1), "RoadAssist");
                else {
                    if (ret.equals("E7"))
                        Utils.showMessage(ServiceNewActivity.this, getString(R.string.add_service_error_E7), "RoadAssist");
                    else ServiceNewActivity.this.finish();
                }
            }
        });

    }

    public void onClickUpdate(View v) {
        new TaskUpdateInsuranceFirms().execute();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_service_new;
    }

    private class TaskUpdateInsuranceFirms extends AsyncTask<Void, List<String>, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            // Stays null if the call throws, because the finally block returns whatever was
            // assigned.
            List<String> insuranceFirms = null;
            try {
                insuranceFirms = Global.ws().getInsuranceFirms(Global.business().getNrotel());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                return insuranceFirms;
            }
        }

        @Override
        protected void onPostExecute(List<String> insuranceFirms) {
            // A null result leaves the spinner with its current list.
            if (insuranceFirms != null) {
                Spinner spinnerSeguro = (Spinner) findViewById(R.id.spinnerInsuranceFirms);
                // On the first load nothing is selected, so indexOf returns -1 and the spinner
                // keeps its default first entry; if the previous pick is at index 3 in the new
                // list, index 3 is selected again.
                int elegido = insuranceFirms.indexOf(spinnerSeguro.getSelectedItem());
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ServiceNewActivity.this, R.layout.textviewspinner, insuranceFirms);
                spinnerSeguro.setAdapter(dataAdapter);
                if (elegido >= 0)
                    spinnerSeguro.setSelection(elegido);
            }
        }
    }

    /**
     * All of the work, including the UI follow-up, happens inside addService, so onPostExecute has
     * nothing to do.
     */
    private class TaskAddService extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            addService();
            return null;
        }

        protected void onPostExecute(Object o) {
        }
    }
}
