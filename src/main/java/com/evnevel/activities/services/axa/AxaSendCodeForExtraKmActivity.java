/*
 * Sends an extra-kilometre request together with an authorization code that the user types in. The
 * km field is prefilled from the current service's kmAxa. After the three fields pass their
 * checks, control goes to ServiceUtil.getLocalidadTask. The overridden requestKm then starts
 * TaskSendKmManual, which calls sendKmAxaManual. On a "POST OK" reply the service state becomes
 * "ACEPTADO_TFNO" and is saved. The running task is held in a field so that onDestroy can cancel
 * it.
 */
package com.evnevel.activities.services.axa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

public class AxaSendCodeForExtraKmActivity extends AxaRequestActivity {

    private EditText codeTextView;
    /**
     * This is kept only so that onDestroy can cancel the request. It stays null until requestKm
     * runs.
     */
    private AsyncTask taskSendKmManual;

    /**
     * The views are bound on every resume, not once in onCreate, so coming back to the screen
     * rewrites the km field from kmAxa and drops any edits the user made.
     */
    public void onResume() {
        super.onResume();
        numKmTextView = (EditText) findViewById(R.id.kmExtraEditText);
        numKmTextView.setText(Global.business().currentService.kmAxa);
        localidadTextView = (TextView) findViewById(R.id.destinoEditText);
        codeTextView = (EditText) findViewById(R.id.codAutEditText);
    }

    public void onClickSendKmCodeAxa(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando solicitud...");
        progressDialog.show();
        String numKm = numKmTextView.getText().toString();
        String code = codeTextView.getText().toString();
        String localidad = localidadTextView.getText().toString();
        // The checks run in the order code, km, destination. Only the first empty field is
        // reported. Either way this dialog is closed: getLocalidadTask shows its own.
        progressDialog.dismiss();
        if (code.isEmpty()) {
            Utils.showMessage(AxaSendCodeForExtraKmActivity.this, "Tienes que introducir el código obtenido telefónicamente", "EvneVel");
        } else {
            if (numKm.isEmpty()) {
                Utils.showMessage(AxaSendCodeForExtraKmActivity.this, "Tienes que introducir los km", "EvneVel");
            } else {
                if (localidad.isEmpty()) {
                    Utils.showMessage(AxaSendCodeForExtraKmActivity.this, "Tienes que introducir el destino", "EvneVel");
                } else {
                    ServiceUtil.getLocalidadTask(this);
                }
            }
        }
    }

    @Override
    public void requestKm() {
        String numKm = numKmTextView.getText().toString();
        String localidad = localidadTextView.getText().toString();
        String code = codeTextView.getText().toString();

        showProgressDialog("Enviando solicitud...");
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Sound.stop();
                onBackPressed();
            }
        };
        // The order code, numKm, localidad differs from the extra-km request screen, and
        // doInBackground reads the arguments in this order.
        taskSendKmManual = new TaskSendKmManual().execute(new String[]{code, numKm, localidad});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running is dropped with the screen, so its reply touches no destroyed window.
        if (taskSendKmManual != null)
            taskSendKmManual.cancel(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_axa_send_code_extra_km;
    }

    private class TaskSendKmManual extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) { //codigo, num_km, poblacion
            try {
                String response = Global.business().sendKmAxaManual(args[0], args[1], args[2]);
                // Unlike the request screen without a code, this stores the destination for any
                // non-null reply, even one without "POST OK".
                if (response != null)
                    Global.business().currentService.poblacionAxa = args[2];
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.write(getThis(), "add device: " + ex.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // This dismisses the dialog opened by showProgressDialog in requestKm. After
            // cancel(true) in onDestroy, AsyncTask calls onCancelled instead of this method.
            progressDialog.dismiss();
            if (response == null) {
                Utils.showMessage(AxaSendCodeForExtraKmActivity.this, getString(R.string.servidor_no_responde), "EvneVel", clickListener);
            } else if (response.contains("POST OK")){
                // This screen stores "ACEPTADO_TFNO", not the "PENDIENTE" used when no code is
                // given. A failed save is only printed, and the success message is still shown.
                Global.business().currentService.estadoSolicitudKm = "ACEPTADO_TFNO";
                try {
                    Global.business().currentService.save();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.showMessage(AxaSendCodeForExtraKmActivity.this, "Solicitud enviada correctamente a AXA", "EvneVel", clickListener);

            } else {
                // A reply without "POST OK" is shown as a server that did not answer, and the same
                // leave-screen listener is used.
                Utils.showMessage(AxaSendCodeForExtraKmActivity.this, getString(R.string.servidor_no_responde), "EvneVel", clickListener);

            }
        }
    }
}
