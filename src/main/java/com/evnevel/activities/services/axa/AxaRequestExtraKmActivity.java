/*
 * Collects an extra-kilometre request for the current AXA service, with a km count, a destination
 * locality and a destination type, and sends it in the background. The click handler only checks
 * that the two text fields are filled and then hands off to ServiceUtil.getLocalidadTask.
 * requestKm is the override that reads the fields and starts TaskSendKm. The reply decides the
 * outcome: close silently, store a pending state and confirm, or report that the server did not
 * answer. The text views, progress dialog and click listener are inherited fields shared with the
 * parent class.
 */
package com.evnevel.activities.services.axa;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

public class AxaRequestExtraKmActivity extends AxaRequestActivity {

    protected Spinner tipoDestinoSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited view fields are bound here, after super.onCreate, so that requestKm and
        // the click handler can read them.
        numKmTextView = (EditText) findViewById(R.id.numKmTextView);
        localidadTextView = (TextView) findViewById(R.id.localidadTextView);
        tipoDestinoSpinner = (Spinner) findViewById(R.id.tipoDestinoSpinner);
    }

    public void onClickSendKmAxa(View v) {
        String numKm = numKmTextView.getText().toString();
        String localidad = localidadTextView.getText().toString();
        // The km count is checked before the locality, and only the first empty field is reported.
        if (numKm.isEmpty()) {
            Utils.showMessage(AxaRequestExtraKmActivity.this, "Debes indicar el número de KM", "EvneVel");
        } else if (localidad.isEmpty()) {
            Utils.showMessage(AxaRequestExtraKmActivity.this, "Debes indicar la localidad", "EvneVel");
        } else {
            ServiceUtil.getLocalidadTask(this);
        }
    }

    @Override
    public void requestKm() {
        String numKm = numKmTextView.getText().toString();
        String localidad = localidadTextView.getText().toString();
        // Spinner positions are zero-based, so the first entry is sent as "1" and the third as
        // "3".
        int tipoDestino = tipoDestinoSpinner.getSelectedItemPosition() + 1;

        showProgressDialog("Enviando solicitud...");
        // Every result dialog below reuses this listener, so dismissing any of them stops the
        // sound and leaves the screen.
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Sound.stop();
                onBackPressed();
            }
        };
        // The argument order numKm, localidad, tipoDestino must match the indices that
        // doInBackground reads.
        new TaskSendKm().execute(new String[]{numKm, localidad, tipoDestino + ""});
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_axa_send_km;
    }

    private class TaskSendKm extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) { //num_km, poblacion, tipo_destino
            try {
                String response = Global.business().sendKmAxa(args[0], args[1], args[2]);
                // The locality is stored on the current service only when the reply contains "POST
                // OK", and this runs on the background thread.
                if (response != null && response.contains("POST OK"))
                    Global.business().currentService.poblacionAxa = args[1];
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.write(getThis(), "add device: " + ex.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // The "E1" check comes first, so a reply holding both "E1" and "POST OK" closes the
            // screen without setting the pending state.
            if (response != null && response.contains("E1")) {
                Sound.stop();
                onBackPressed();
            } else if (response == null) {
                Utils.showMessage(AxaRequestExtraKmActivity.this, getString(R.string.servidor_no_responde), "EvneVel", clickListener);
            } else if (response.contains("POST OK")){
                // The state is saved as "PENDIENTE". If the save fails the error is only printed
                // and the success message still shows.
                Global.business().currentService.estadoSolicitudKm = "PENDIENTE";
                try {
                    Global.business().currentService.save();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.showMessage(AxaRequestExtraKmActivity.this, "Solicitud enviada correctamente a AXA", "EvneVel", clickListener);
            } else {
                // Any reply that has neither "E1" nor "POST OK" is reported the same way as no
                // reply at all.
                Utils.showMessage(AxaRequestExtraKmActivity.this, getString(R.string.servidor_no_responde), "EvneVel", clickListener);
            }
        }
    }
}
