/*
 * Main screen for the service held in `Global.business().currentService`. It shows a client-type
 * banner, shows or hides the delete and finalize buttons by service state, and opens the related
 * screens. `onCreate` and `onResume` finish the screen if business or the current service is null,
 * and most handlers return early in that case. Deleting clears `currentService` and finishes the
 * screen. One company's finalize button first checks on a background thread whether the service is
 * already closed.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ShowErrorsActivity;
import com.evnevel.activities.ShowSavedErrorsActivity;
import com.evnevel.activities.pictures.PicturesActivity;
import com.evnevel.activities.services.axa.FinalizeAxaSpainActivity;
import com.evnevel.activities.services.damage_part.DamagePartActivity;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceActivity extends EfiActivity {
    /**
     * Non-cancelable wait dialog shown while CheckServiceIsClosed runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts true when the delete dialog opens, matching its pre-checked box. The checkbox updates
     * it, and `eliminarServicio` reads it.
     */
    private boolean eliminarFotos = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_service;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Global.business() == null || Global.business().currentService == null){
            finish();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Espere un momento...");
        progressDialog.setCancelable(false);

        checkServiceTitle();

        LinearLayout layoutVip = (LinearLayout)findViewById(R.id.LinearLayoutVip);
        ImageView imgVip = (ImageView)findViewById(R.id.imgVip);
        TextView txtVip = (TextView)findViewById(R.id.lblVip);
        Button btnMostrarAviso = (Button)findViewById(R.id.avisoClienteButton);

        String tipoCliente = Global.business().currentService.getTipoCliente();
        if (tipoCliente != null)
        {
            boolean clienteConAviso = false;
            // Three client types count as having a notice: EN_RUTA, ENEAS and WEB MOBILE. They
            // show the banner and the notice button, and VIP shows the banner too. ENEAS, for
            // example, gives a visible banner, no image, an invisible label and a visible button.
            // Any other non-null type hides the banner.
            if (tipoCliente.equals("EN_RUTA") || tipoCliente.equals("ENEAS") || tipoCliente.equals("WEB MOBILE")) {
                clienteConAviso = true;
            }

            if (tipoCliente.equals("VIP") || tipoCliente.equals("EN_RUTA") || clienteConAviso) {
                layoutVip.setVisibility(View.VISIBLE);
            }
            else {
                layoutVip.setVisibility(View.INVISIBLE);
            }

            // Foto VIP.
            if (tipoCliente.equals("EN_RUTA")) {
                imgVip.setVisibility(View.GONE);
                txtVip.setText(R.string.en_ruta_text);
            }
            else if (clienteConAviso) {
                imgVip.setVisibility(View.GONE);
                txtVip.setVisibility(View.INVISIBLE);
            }
            else {
                imgVip.setVisibility(View.VISIBLE);
                txtVip.setText(R.string.vip_text);
            }
            // Botón mostrar aviso.
            if (clienteConAviso) {
                btnMostrarAviso.setVisibility(View.VISIBLE);
            }
            else {
                btnMostrarAviso.setVisibility(View.GONE);
            }
        }
        else
        {
            layoutVip.setVisibility(View.INVISIBLE);
            btnMostrarAviso.setVisibility(View.GONE);
        }
    }

    public void onClickFinalizeRace(View v)
    {
        Intent intent = new Intent(this, FinalizeRaceActivity.class);
        startActivity(intent);
    }

    public void onClickFinalizeAxaSpain(View v)
    {
        new CheckServiceIsClosed().execute();
    }

    /**
     * The finalize button is shown only for a finalized state and the one `entidad` value tested.
     */
    public void informStatusChange(ServiceState state)
    {
        if (Global.business() == null) return;
        if (Global.business().currentService == null) return;
        Button btn = findViewById(R.id.btnFinalizeRace);
        if (state == ServiceState.finalized)
        {
            if (Global.business().currentService.entidad.equals("RACE"))
                btn.setVisibility(View.VISIBLE);
            else
                btn.setVisibility(View.INVISIBLE);
        }
        else
            btn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Global.business() == null || Global.business().currentService == null){
            finish();
            return;
        }

        // Eliminar Servicio.
        LinearLayout botonBorrar = (LinearLayout)findViewById(R.id.linearLayoutBotonBorrar);
        // Deletion is offered only for finalized or pending services; `state` is stored as an int
        // and compared through `getValue`.
        if(Global.business().currentService.state == ServiceState.finalized.getValue() || Global.business().currentService.state == ServiceState.pending.getValue()) {
            //Habilitar el botón del layout.
            botonBorrar.setVisibility(View.VISIBLE);
        }else {
            //Deshabilitar el botón del layout.
            botonBorrar.setVisibility(View.GONE);
        }

        Button btnFinalizeRace = (Button)findViewById(R.id.btnFinalizeRace);
        Button btnFinalizeAxaSpain = (Button)findViewById(R.id.btnFinalizeAxaSpain);
        // Both finalize buttons are hidden first, then at most one is shown. The `entidad` check
        // takes priority over the company check from EfiConfig.
        btnFinalizeRace.setVisibility(View.GONE);
        btnFinalizeAxaSpain.setVisibility(View.GONE);

        if (Global.business().currentService.state == ServiceState.finalized.getValue()) {
            if (Global.business().currentService.entidad.equals("RACE"))
                btnFinalizeRace.setVisibility(View.VISIBLE);
            else if (Global.business().currentService.company.equals(EfiConfig.TAG_AXA_SPAIN))
                btnFinalizeAxaSpain.setVisibility(View.VISIBLE);
        }
    }

    public void onClickReturn(View v) {
        try {
            // Clears the shared current service before leaving; any exception is logged.
            if (Global.business() != null)
                Global.business().currentService = null;
            super.onClickReturn();
        } catch (Exception ex) {
            Log.write(this.getThis(), ex);
        }
    }

    /**
     * A finalized service opens ShowSavedErrorsActivity, any other state opens ShowErrorsActivity.
     */
    public void onClickDiag(View button)
    {
        if (Global.business() == null) return;
        if (Global.business().currentService == null) return;

        List<Integer> listPicturesSent =  new ArrayList<>();

        if (listPicturesSent.size() > 0)
        {
            Intent intentShowErrors = new Intent(this, ShowSavedErrorsActivity.class);
            startActivity(intentShowErrors);

        } else if (Global.business().currentService.state == ServiceState.finalized.getValue())
        {
            Intent intentShowErrors = new Intent(this, ShowSavedErrorsActivity.class);
            startActivity(intentShowErrors);

        } else
        {
            Intent intentShowErrors = new Intent(this, ShowErrorsActivity.class);
            startActivity(intentShowErrors);
        }
    }

    /**
     * Opens a confirmation dialog with a pre-checked option to delete the service's pictures too;
     * accepting deletes the service.
     */
    public void onClickRemoveService(View v)
    {
        if (Global.business() == null) return;
        if (Global.business().currentService == null) return;
        eliminarFotos = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.eliminar_servicio_confirmacion_alert)
                .setCancelable(false)
                .setMultiChoiceItems(new String[]{"Eliminar fotos asociadas"},
                        new boolean[]{true},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                eliminarFotos = isChecked;
                            }
                        })
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        eliminarServicio();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog d = alert.create();
        try {
            // A failure to show the dialog is printed and nothing is deleted.
            d.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pictures are deleted first if chosen, then the service, and then `currentService` is cleared
     * and the screen closes. Any exception is logged and the screen stays open.
     */
    private void eliminarServicio(){
        try {
            if (eliminarFotos){
                Global.business().deletePictures(this,Global.business().currentService.id);
            }

            Global.business().deleteService(Global.business().currentService.id);
            Global.business().currentService = null;
            finish();
        } catch (Exception ex) {
            Log.write(this.getThis(), ex);
        }
    }

    public void onClickInformation(View v) {
        Intent intent = new Intent(this, ServiceInfoActivity.class);
        startActivity(intent);
    }

    public void onClickStatus(View v) {
        Intent intent = new Intent(this, ServiceStatusActivity.class);
        startActivity(intent);
    }

    public void onClickMostrarAviso(View v)
    {
        Intent intent = new Intent(this, AvisoLDAActivity.class);
        startActivity(intent);
    }

    public void onClickDamage(View v) {
        Intent intent = new Intent(this, DamagePartActivity.class);
        startActivity(intent);
    }

    public void onClickPictures(View v) {
        Intent intent = new Intent(this, PicturesActivity.class);
        Bundle bundle = new Bundle();
        // Starts the pictures screen with the "carset" extra set to false.
        bundle.putBoolean("carset", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Asks in the background whether the service is already closed. An open service leads to the
     * finalize screen; a closed one shows a toast.
     */
    private class CheckServiceIsClosed extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params){
            // The result is returned from `finally`, so an exception during the check yields false
            // and the finalize screen opens.
            boolean isClosed=false;
            try {
                isClosed = Global.business().checkServiceIsClosed();
                return isClosed;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                return isClosed;
            }
        }

        @Override
        protected void onPostExecute(Boolean isClosed) {
            // If the activity is no longer active, nothing is done, including dismissing the
            // progress dialog.
            if (!isActive()) return;
            progressDialog.dismiss();

            if (!isClosed) {
                Intent intent = new Intent(ServiceActivity.this, FinalizeAxaSpainActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(ServiceActivity.this, "El servicio ya está cerrado", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
