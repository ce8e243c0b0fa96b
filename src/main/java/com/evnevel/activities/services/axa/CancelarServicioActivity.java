/*
 * Cancels the current service after the user picks a reason. On create, a background task loads
 * the reasons and fills a spinner, which stays hidden until they are parsed. Confirming opens a
 * yes/no dialog. "Continuar" sends the code of the chosen reason through CancelarServicioTask.
 * Once the server confirms and the user acknowledges the message, the service is deleted locally,
 * currentService is cleared and the screen closes. motivosArr is shared between the loading task
 * and the confirm handler, and spinner positions index into it directly.
 */
package com.evnevel.activities.services.axa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

public class CancelarServicioActivity extends EfiActivity {

    private ProgressBar motivosProgressBar;
    private Spinner motivosSpinner;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * These are the full "code%%%description" entries in server order. The spinner adapter holds
     * only the descriptions in the same order, so a spinner position is also an index into this
     * array.
     */
    private String[] motivosArr;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        motivosProgressBar = (ProgressBar) findViewById(R.id.motivosProgressBar);
        motivosSpinner = (Spinner) findViewById(R.id.motivosSpinner);
        motivosSpinner.setVisibility(View.GONE);

        // The adapter starts empty and is attached to the spinner only after every reason has been
        // parsed.
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        new CargarMotivosCancelacionTask().execute(new Boolean[]{});
    }

    public void onClickConfirmarCancelar(View v) {

        DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For an entry "A%%%B", splitting on "%%%" and taking element 0 gives "A", the
                // code the server expects. The description "B" is what the spinner showed.
                String code = motivosArr[motivosSpinner.getSelectedItemPosition()].split("%%%")[0];
                new CancelarServicioTask().execute(new String[]{code});
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Está seguro?")
                .setTitle("Va a cancelar el servicio")
                .setCancelable(false)
                .setNegativeButton("Volver", clickListener1)
                .setPositiveButton("Continuar", clickListener2);
        AlertDialog alert = builder.create();
        try {
            // A failure to show the dialog is only printed, and the screen stays as it was.
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postCancelarServicio() {
        try {
            // The id is read from currentService before it is set to null. If deleteService
            // throws, the clearing and finish are skipped and the error is logged.
            Global.business().deleteService(Global.business().currentService.id);
            Global.business().currentService = null;
            finish();
        } catch (Exception ex) {
            Log.write(getThis(), "EFI_ERROR: " + ex.toString());
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_cancelar_servicio;
    }

    private class CancelarServicioTask extends AsyncTask<String, String, Boolean> {
        public void onPreExecute() {
            // The spinner is hidden while the cancel request runs, and it comes back only if the
            // request fails.
            motivosSpinner.setVisibility(View.GONE);
            motivosProgressBar.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(String... args) {

            // The current service is read on the background thread, and its id, policy type and
            // collaborator code go to the cancel call.
            int serviceId = Global.business().currentService.id;
            String nrotel = Global.business().getNrotel();
            String tipoPoliza = Global.business().currentService.tipoPoliza;
            String codColaborador = Global.business().currentService.codColaborador;
            String motivo = args[0];

            boolean resultado = false;
            try {
                resultado = Global.ws().cancelarServicio(nrotel, serviceId, tipoPoliza, codColaborador, motivo);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.write(getThis(), ex.toString());
            } finally {
                // Any failure, including errors, ends as "not cancelled"
                return resultado;
            }
        }

        public void onPostExecute(Boolean result) {
            motivosProgressBar.setVisibility(View.GONE);

            if (result == false) {
                // On failure the spinner reappears with the same selection, so the user can try
                // again.
                motivosSpinner.setVisibility(View.VISIBLE);
                Toast.makeText(CancelarServicioActivity.this, "Hubo un error al intentar cancelar el servicio", Toast.LENGTH_LONG).show();
            } else {
                // After success the spinner stays hidden, and the local data is removed only when
                // the user dismisses this message.
                Utils.showMessage(CancelarServicioActivity.this, "Servicio cancelado", "EvneVel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Sound.stop();
                        postCancelarServicio();
                    }
                });
            }
        }
    }

    private class CargarMotivosCancelacionTask extends AsyncTask<Boolean, String, String> {
        protected String doInBackground(Boolean... args) {

            String codColaborador = Global.business().currentService.codColaborador;
            // The triple-A flag is sent as the text "SI" or "NO".
            String isTripleA = Global.business().currentService.isTripleA() ? "SI" : "NO";
            return Global.ws().getMotivosCancelacionAxaSpain(codColaborador, isTripleA);
        }

        public void onPostExecute(String response) {
            // A failed call answers "". That, a null reply or an entry without "%%%" leaves the
            // screen with the server error, since no reason can be sent.
            try {
                // Motivos come as "code%%%description" entries separated by "###"
                motivosArr = response.split("###");
                for (String s : motivosArr) {
                    // Only the description after "%%%" is shown. If a later entry fails to split,
                    // the entries already added stay in the adapter, but the error dialog sends
                    // the user back anyway.
                    spinnerAdapter.add(s.split("%%%")[1]);
                }
            } catch (Exception e) {
                Utils.showMessage(CancelarServicioActivity.this, getString(R.string.servidor_no_responde), "EvneVel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                return;
            }
            // The adapter is attached, and the progress bar swapped for the spinner, only on the
            // successful path, because the catch returns first.
            motivosSpinner.setAdapter(spinnerAdapter);
            spinnerAdapter.notifyDataSetChanged();
            motivosProgressBar.setVisibility(View.GONE);
            motivosSpinner.setVisibility(View.VISIBLE);
        }
    }
}
