/*
 * Drives the current service through its states from one screen. refreshStatus reads
 * Global.business().currentService and shows only the buttons that fit its state. Simple steps go
 * through cambiarEstado to ServiceUtil.changeStatusTask, whose callbacks onPreExecuteChangeStatus
 * and onPostExecuteChangeStatus show progress and then redraw. Steps that need data open other
 * screens, and three of them come back here through onActivityResult with a request code. The
 * static serviceResended flag and Global.instance.statusOpened are state shared with other
 * screens.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.plateValidator.LdaPlateValidatorActivity;
import com.evnevel.activities.services.axa.AxaAddNoteActivity;
import com.evnevel.activities.services.axa.AxaCambioFechaActivity;
import com.evnevel.activities.services.axa.AxaRequestExtraKmActivity;
import com.evnevel.activities.services.axa.AxaSendCodeForExtraKmActivity;
import com.evnevel.activities.services.axa.CancelarServicioActivity;
import com.evnevel.business.CService;
import com.evnevel.business.DatosBusqueda;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.comunication.RejectFromReceivedAxaAsyncTask;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Language;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

/**
 * Estado del servicio actual (Global.business().currentService). Muestra su estado y ofrece los
 * pasos siguientes de ServiceState; los pasos con formulario propio (traslado, cierre, RIS, firmas,
 * AXA...) abren su pantalla. Se cierra cuando el servicio se anula o se reenvía a otro terminal.
 */
public class ServiceStatusActivity extends EfiActivity {

    /**
     * ResendServiceActivity lo pone a true tras reenviar el servicio; al volver, la pantalla se
     * cierra y lo restablece.
     */
    public static boolean serviceResended = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_service_status;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked before anything else and reset before finishing, so only the first resume after
        // a resend closes the screen.
        if (serviceResended) {
            serviceResended = false;
            finish();
            return;
        }
        // statusOpened is true only while this screen is in the foreground; onPause clears it.
        Global.instance.statusOpened = true;
        refreshStatus();
    }

    @Override
    public void onPause() {
        Global.instance.statusOpened = false;
        super.onPause();
    }

    /**
     * Condición de venta de batería del servicio actual (SI_BAT, NO_BAT, AVERIA_BAT), o "".
     */
    public static String condicionMostrarVentaBateria() {
        // Any missing link gives "", so callers can compare the result with equals without null
        // checks.
        if (Global.business() == null || Global.business().currentService == null
                || Global.business().currentService.bateria == null)
            return "";
        return Global.business().currentService.bateria;
    }

    /**
     * Vuelve a pintar el estado y los botones desde currentService.
     */
    public void refreshStatus() {
        // refreshStatus runs after every status change, so a service cancelled elsewhere also
        // closes the screen here.
        if (Global.business() == null || Global.business().currentService == null
                || Global.business().currentService.isCancelled()) {
            finish();
            return;
        }
        CService s = Global.business().currentService;
        // The check keeps each id once in servicesShowed, however many times the screen is
        // redrawn.
        if (!Global.instance.servicesShowed.contains((long) s.id))
            Global.instance.servicesShowed.add((long) s.id);

        checkServiceTitle();
        ((TextView) findViewById(R.id.textViewEstado)).setText(Language.translateStatusToSpanish(s.state));

        // Each button is shown only in the states listed with it and is hidden otherwise. For
        // example, for a non-AXA service in SS_LOCATED only Reparando, Trasladando, Parte and
        // Finalizar show, plus battery sale and plate validation when their own conditions hold.
        int st = s.state;
        // Located and repairing: the truck is at the incident place.
        boolean enOrigen = st == ServiceState.SS_LOCATED || st == ServiceState.SS_REPAIRING;

        mostrar(R.id.btnAceptar, st == ServiceState.SS_RECEIVED);
        mostrar(R.id.btnRechazar, st == ServiceState.SS_RECEIVED);
        mostrar(R.id.btnIniciar, st == ServiceState.SS_ACCEPTED);
        mostrar(R.id.btnLocalizado, st == ServiceState.SS_STARTED);
        // Plate validation depends only on the service, not on its state.
        mostrar(R.id.btnValidarMatricula, s.isPotencialLlegadaFotoLda());
        mostrar(R.id.btnReparando, st == ServiceState.SS_LOCATED);
        mostrar(R.id.btnRis, st == ServiceState.SS_REPAIRING);
        mostrar(R.id.btnTrasladando, enOrigen);
        mostrar(R.id.btnParte, enOrigen);
        // Battery sale needs both arrival at the origin and the SI condition; any other condition,
        // including "", hides it.
        mostrar(R.id.btnVentaBateria, enOrigen && VentaBateriaActivity.CONDICION_BATERIA_SI.equals(condicionMostrarVentaBateria()));
        mostrar(R.id.btnFinalizar, enOrigen || st == ServiceState.SS_TRANSPORTING);
        // Resending is offered only before arrival: received, accepted or started.
        mostrar(R.id.btnReenviar, st == ServiceState.SS_RECEIVED || st == ServiceState.SS_ACCEPTED || st == ServiceState.SS_STARTED);

        boolean axa = s.isAxa();
        mostrar(R.id.btnAxaCambioFecha, axa && st == ServiceState.SS_ACCEPTED);
        mostrar(R.id.btnAxaCancelar, axa && (st == ServiceState.SS_ACCEPTED || st == ServiceState.SS_STARTED));
        // The range test uses the numeric order of the state codes: every state numbered from
        // SS_STARTED to SS_TRANSPORTING shows the note button.
        mostrar(R.id.btnAxaNota, axa && (st == ServiceState.SS_ACCEPTED || (st >= ServiceState.SS_STARTED && st <= ServiceState.SS_TRANSPORTING)));
        mostrar(R.id.btnAxaKm, axa && (enOrigen || st == ServiceState.SS_TRANSPORTING));
        mostrar(R.id.btnAxaCodigoKm, axa && (enOrigen || st == ServiceState.SS_TRANSPORTING));
    }

    private void mostrar(int id, boolean visible) {
        // GONE, not INVISIBLE, so hidden buttons take no space and the visible ones close up.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Cambia el estado directamente, o tras confirmarlo si la preferencia de confirmar estados
     * está activa.
     */
    private void cambiarEstado(final ServiceState newState) {
        // The dialog cannot be dismissed with back or by touching outside it; No closes it with no
        // change. The service is read again at the moment Yes is pressed.
        if (Global.instance.preferences.isStateConfirmActive()) {
            new AlertDialog.Builder(this)
                    .setMessage("¿Cambiar el estado del servicio a " + Language.translateStatusToSpanish(newState) + "?")
                    .setTitle("EvneVel")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ServiceUtil.changeStatusTask(ServiceStatusActivity.this, Global.business().currentService, newState);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else
            ServiceUtil.changeStatusTask(this, Global.business().currentService, newState);
    }

    public void onClickAccept(View v) {
        cambiarEstado(ServiceState.accepted);
    }

    /**
     * Rejection is always confirmed. AXA services are rejected with one of AXA's motives.
     */
    public void onClickReject(View v) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.reject_ask))
                .setTitle("EvneVel")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // AXA services first need a motive, so the rejection is sent only after
                        // CargarMotivosRechazoAxaTask loads the list and the user picks one.
                        if (Global.business().currentService.isAxa())
                            new CargarMotivosRechazoAxaTask().execute();
                        else
                            ServiceUtil.changeStatusTask(ServiceStatusActivity.this, Global.business().currentService, ServiceState.rejected);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void onClickStart(View v) {
        cambiarEstado(ServiceState.started);
    }

    /**
     * Without GPS the arrival place is searched by address (request code 2).
     */
    public void onClickLocated(View v) {
        // getGpsEnabled chooses between the GPS position and a searched address; the searched
        // address comes back in onActivityResult.
        if (Global.business().getGpsEnabled())
            cambiarEstado(ServiceState.located);
        else
            buscarDireccion(Global.SEARCH_LOCATED_ADDRESS_REQUEST);
    }

    public void onClickPlateValidation(View v) {
        // Only a matching plate returns RESULT_OK; backing out returns RESULT_CANCELED, which
        // onActivityResult ignores.
        startActivityForResult(new Intent(this, LdaPlateValidatorActivity.class), Global.OCR_PLATE_VALIDATION);
    }

    public void onClickRepairing(View v) {
        cambiarEstado(ServiceState.repairing);
    }

    public void onClickRis(View v) {
        startActivity(new Intent(this, RisProcessActivity.class));
    }

    /**
     * The destination form moves the service to transporting itself.
     */
    public void onClickTransporting(View v) {
        Intent intent = new Intent(this, ServiceDestineInfoActivity.class);
        intent.putExtra(ServiceDestineInfoActivity.INTENT_EXTRA_IS_TRASLATE_FORM, true);
        startActivity(intent);
    }

    public void onClickSignature(View v) {
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    public void onClickVentaBateria(View v) {
        startActivity(new Intent(this, VentaBateriaActivity.class));
    }

    /**
     * The closing report finalizes the service. Without GPS the destination is searched by
     * address first (request code 3).
     */
    public void onClickFinalize(View v) {
        if (Global.business().getGpsEnabled())
            startActivity(new Intent(this, ServiceReportActivity.class));
        else
            buscarDireccion(Global.SEARCH_FINALIZED_ADDRESS_REQUEST);
    }

    public void onClickResend(View v) {
        startActivity(new Intent(this, ResendServiceActivity.class));
    }

    public void onClickAxaNote(View v) {
        startActivity(new Intent(this, AxaAddNoteActivity.class));
    }

    public void onClickAxaCambioFecha(View v) {
        startActivity(new Intent(this, AxaCambioFechaActivity.class));
    }

    public void onClickAxaExtraKm(View v) {
        startActivity(new Intent(this, AxaRequestExtraKmActivity.class));
    }

    public void onClickAxaCodeExtraKm(View v) {
        startActivity(new Intent(this, AxaSendCodeForExtraKmActivity.class));
    }

    public void onClickAxaCancel(View v) {
        startActivity(new Intent(this, CancelarServicioActivity.class));
    }

    private void buscarDireccion(int requestCode) {
        Intent intent = new Intent(this, SearchAddressActivity.class);
        // The code is passed both as an extra and as the request code; the request code is what
        // selects the branch in onActivityResult.
        intent.putExtra("requestCode", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens, and a service that disappeared meanwhile, leave everything unchanged.
        if (resultCode != RESULT_OK || Global.business() == null || Global.business().currentService == null)
            return;
        CService s = Global.business().currentService;
        if (requestCode == Global.OCR_PLATE_VALIDATION) {
            // Set on the service before changeStatusTask runs, so it is already there when the
            // located change is processed.
            s.tipoLlegadaPercanceLDA = EfiConfig.TIPO_LLEGADA_PERCANCE_LDA_FOTO;
            ServiceUtil.changeStatusTask(this, s, ServiceState.located);
        } else if (requestCode == Global.SEARCH_LOCATED_ADDRESS_REQUEST) {
            // The chosen address comes back as DatosBusqueda JSON in the "ADDRESS" extra.
            DatosBusqueda datos = (DatosBusqueda) Json.deserialize(data.getExtras().getString("ADDRESS"), DatosBusqueda.class);
            // Business keeps these coordinates for the arrival instead of the GPS ones.
            s.realIncidentGPSPositionY = datos.latitud;
            s.realIncidentGPSPositionX = datos.longitud;
            ServiceUtil.changeStatusTask(this, s, ServiceState.located, datos.latitud, datos.longitud, 0, 0);
        } else if (requestCode == Global.SEARCH_FINALIZED_ADDRESS_REQUEST) {
            DatosBusqueda datos = (DatosBusqueda) Json.deserialize(data.getExtras().getString("ADDRESS"), DatosBusqueda.class);
            // Business keeps these coordinates for the finalize instead of the GPS ones.
            s.realDestineGPSPositionY = datos.latitud;
            s.realDestineGPSPositionX = datos.longitud;
            // With the destination set from the search, the flow continues to the same report
            // screen that the GPS branch opens directly.
            s.searchAddressSelected = true;
            startActivity(new Intent(this, ServiceReportActivity.class));
        }
    }

    @Override
    public void onPreExecuteChangeStatus() {
        // progressDialog comes from EfiActivity and may be null, hence the checks here and in
        // onPostExecuteChangeStatus.
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * A rejected service leaves the screen; any other outcome redraws it.
     */
    @Override
    public void onPostExecuteChangeStatus(String ret, CService s, ServiceState newState, int inSitu, int km) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // A non-empty reply forwards the service through the business send task, marking it in
        // situ first when the new state is repairing. An empty reply shows the server error toast,
        // and null shows nothing.
        if (ret != null && !ret.isEmpty()) {
            if (newState == ServiceState.repairing)
                s.inSitu = 1;
            Global.business().sendServiceToTecofisaTask(getApplicationContext(), s, 0, 0);
        } else if (ret != null) {
            Utils.showToast(getApplicationContext(), R.string.error_servidor);
        }
        // Runs whatever the reply, so the screen always either closes or shows the state the
        // service now has.
        if (s.isRejected()) {
            // currentService is cleared so that no other screen goes on working with the rejected
            // service.
            Global.business().currentService = null;
            finish();
        } else
            refreshStatus();
    }

    /**
     * Loads AXA's rejection motives ("code%%%description" entries separated by "###") and
     * rejects with the code of the one chosen.
     */
    private class CargarMotivosRechazoAxaTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            CService s = Global.business().currentService;
            // Sends the collaborator code and a SI/NO flag from isTripleA; the reply is the raw
            // motive list.
            return Global.ws().getMotivosRechazoAxaSpain(s.codColaborador, s.isTripleA() ? "SI" : "NO");
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // For a reply "01%%%No disponible###02%%%Fuera de zona" the list shows "No
                // disponible" and "Fuera de zona", and picking the second rejects with code "02".
                // A null reply, or an entry without "%%%", throws and ends in the toast below.
                final String[] motivos = response.split("###");
                String[] textos = new String[motivos.length];
                for (int i = 0; i < motivos.length; i++)
                    textos[i] = motivos[i].split("%%%")[1];
                new AlertDialog.Builder(ServiceStatusActivity.this)
                        .setTitle("Motivo del rechazo")
                        .setItems(textos, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // motivos is final so this listener can read it; which is the same
                                // index in motivos as in textos.
                                new RejectFromReceivedAxaAsyncTask(ServiceStatusActivity.this, Global.business().currentService,
                                        ServiceState.rejected, motivos[which].split("%%%")[0]).execute();
                            }
                        })
                        .show();
            } catch (Exception ex) {
                // getThis() supplies the activity, since inside the task this would be the
                // AsyncTask.
                Log.write(getThis(), ex);
                Utils.showToast(getApplicationContext(), R.string.servidor_no_responde);
            }
        }
    }
}
