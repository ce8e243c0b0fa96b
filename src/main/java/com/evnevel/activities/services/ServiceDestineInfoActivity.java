/*
 * Lets the user review and set the real destination of the current service (type, place name,
 * address, town, province, extra info and coordinates), then move the service to a new state.
 * onCreate copies the service held by Global.business() into the form, picks the destination type
 * list by entity, and locks fields for blocked or workshop destinations. The type spinner's
 * callback then refills, clears or restores the fields. Coordinates come from the address search
 * screen (onActivityResult) or from the device GPS plus reverse geocoding (getLocationTask), and
 * are kept as strings in latitud and longitud. onClickAccept validates the form and writes it back
 * into the service, then changeStatusTask asks ServiceUtil for the change, and
 * onPostExecuteChangeStatus handles the outcome.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CBase;
import com.evnevel.business.CService;
import com.evnevel.business.DatosBusqueda;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.TextUtil;
import com.evnevel.utils.gps.CoordPoint;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.EfiLocation;
import elvodex.com.efilocation.EfiLocationException;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CLocation;

public class ServiceDestineInfoActivity extends EfiActivity {

    /**
     * Intent extra key. When it is present and true, accepting moves the service to transporting
     * instead of finalized (see changeStatusTask). The raw extra is cast to boolean, so the caller
     * must put a Boolean.
     */
    public static final String INTENT_EXTRA_IS_TRASLATE_FORM = "INTENT_EXTRA_IS_TRASLATE_FORM";
    /**
     * For the "LDA" entity this destination type locks the whole form: it is the only spinner row,
     * and the location and search buttons are hidden.
     */
    public static final String TIPO_DESTINO_TALLER_NEUMATICOS = "TALLER NEUMATICOS";

    private ProgressDialog progressDialogLocation;
    private ProgressDialog progressDialogFinalize;
    public boolean searchAddressSelected;
    /**
     * True when the service coverage is "11" or the destination is one of the "LDA" workshop
     * types; onCreate uses it to disable the editable fields and the type spinner.
     */
    private boolean block;
    private boolean tipoTallerNeumaticos;
    private boolean blockedByCompany;
    private boolean firstTime = true;
    private EditText editTextTipoDestino;
    private EditText editTextDireccion;
    private EditText editTextLocalidad;
    private Spinner spinnerTipoDestino;
    /**
     * Base id sent with the status change. Starts at 0, becomes -1 whenever a type other than
     * "BASE COLABORADOR" is selected, and is set from the bases list in selectBase.
     */
    private int idBaseColaborador;
    /**
     * Picked coordinates as strings, never null after onCreate. At accept time, empty or "0.0"
     * means no usable position.
     */
    private String latitud = "";
    private String longitud = "";
    /**
     * One-shot flag that the next type-selection callback consumes, so that a switch to "OTRO"
     * made by code does not reset the fields.
     */
    private boolean ignoreOtroSelected=false;
    private EditText editTextInfoAdicional;
    private Spinner spinnerProvincia;
    private CService service;
    /**
     * Spinner row matching the service's informed destination type. Reselecting it restores the
     * saved values in selectTipoDestinoLDA. It stays 0 when no row matches.
     */
    private int destinoInformadoItemPosition;
    /**
     * For "LDA" workshop types: the two "RED MECANICA" types and "R. EXPRESS" are modifiable, so
     * the user may switch to a base or "OTRO". The other workshop types are not modifiable.
     */
    private boolean tipoTaller;
    private boolean tipoTallerNoModificable;
    private boolean tipoTallerModificable;
    /**
     * Snapshot of the form, taken at the end of onCreate and again on accept. It is restored when
     * the informed type is reselected, and passed to the send task after a successful status
     * change.
     */
    private String nombreDestino = "";
    private String direccion = "";
    private String localidad = "";
    private String provincia = "";
    private String comments = "";
    /**
     * Coordinates loaded in onCreate (X longitude, Y latitude). They are put back when the
     * informed type is reselected.
     */
    private String destineX = "";
    private String destineY = "";
    private Button buttonLocation;
    private Button buttonSearch;
    private boolean isTraslateForm;

    /**
     * Bases selector. It is shown only for "BASE COLABORADOR" when the business layer's
     * collaborator check passes. idBases holds the base id of each spinner row, in the same order.
     */
    private TextView textViewListaBases;
    private Spinner spinnerListaBases;
    private List<Integer> idBases;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_service_destine_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is optional. Without it isTraslateForm stays false and accepting finalizes.
        if(getIntent().getExtras() != null){
            Object extra = getIntent().getExtras().get(INTENT_EXTRA_IS_TRASLATE_FORM);
            if(extra!=null){
                isTraslateForm = (boolean) extra;
            }
        }

        spinnerTipoDestino = (Spinner) findViewById(R.id.spinnerTypeDestine);
        // The listener is set before the adapter and selection below, so the initial selection
        // also reaches selectItemTipoDestino.
        spinnerTipoDestino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectItemTipoDestino(parent, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerProvincia = (Spinner) findViewById(R.id.spinnerProvinces);

        // Both dialogs are not cancelable, so the user cannot dismiss them while a lookup or a
        // status change is pending.
        progressDialogLocation = new ProgressDialog(ServiceDestineInfoActivity.this);
        progressDialogLocation.setMessage("Obteniendo ubicación...");
        progressDialogLocation.setCancelable(false);

        progressDialogFinalize = new ProgressDialog(ServiceDestineInfoActivity.this);
        progressDialogFinalize.setMessage("Espere un momento...");
        progressDialogFinalize.setCancelable(false);

        // Without a current service the rest of the setup is skipped, and the fields below stay
        // unbound.
        if(Global.business().currentService == null)
            return;

        // The activity keeps its own reference. onClickAccept puts it back as the current service
        // before writing to it.
        this.service = Global.business().currentService;
        firstTime = true;
        block = "11".equals(this.service.coverage);

        // For the "LDA" entity, these seven workshop types (compared ignoring case, with both
        // "TALLER LUNA" and "TALLER LUNAS") lock the destination. Only three of them stay
        // modifiable. For example, "taller r. express" gives tipoTallerModificable true,
        // tipoTallerNoModificable false and block true.
        if((this.service.realDestineType.equalsIgnoreCase("TALLER CHAPA MOTO")
                || this.service.realDestineType.equalsIgnoreCase("TALLER CHAPA COCHE")
                || this.service.realDestineType.equalsIgnoreCase("TALLER RED MECANICA MOTO")
                || this.service.realDestineType.equalsIgnoreCase("TALLER RED MECANICA COCHE")
                || this.service.realDestineType.equalsIgnoreCase("TALLER R. EXPRESS")
                || this.service.realDestineType.equalsIgnoreCase("TALLER LUNA")
                || this.service.realDestineType.equalsIgnoreCase("TALLER LUNAS")) && this.service.entidad.equals("LDA")) {
            this.tipoTaller = true;
            this.tipoTallerModificable = this.service.realDestineType.equalsIgnoreCase("TALLER RED MECANICA MOTO")
                    || this.service.realDestineType.equalsIgnoreCase("TALLER RED MECANICA COCHE")
                    || this.service.realDestineType.equalsIgnoreCase("TALLER R. EXPRESS");
            this.tipoTallerNoModificable = !this.tipoTallerModificable;
            block = true;
        }

        // X is longitude and Y is latitude. Nulls become "" so that later equals checks do not
        // throw.
        longitud = this.service.destineGPSPositionX;
        latitud = this.service.destineGPSPositionY;
        if (latitud == null) { latitud = ""; }
        if (longitud == null) { longitud = ""; }

        this.tipoTallerNeumaticos= this.service.realDestineType.
                equalsIgnoreCase(TIPO_DESTINO_TALLER_NEUMATICOS) && this.service.entidad.equals("LDA");

        // Rows are chosen by entity: a fixed list for the EfiConfig entity tag, one to three rows
        // for "LDA" built from the informed type, a long list when gav is 1, and a default list
        // otherwise. The rows are plain strings matched exactly against realDestineType, so their
        // spelling matters.
        String[] tiposDestino;
        if (this.service.entidad.equals(EfiConfig.TAG_AXA_SPAIN)) {
            tiposDestino = new String[]{"Taller", "Domicilio", "Desguace", "Base", "No sabe", "Taller concertado", "Sin Destino.Es un RIS"};
        } else if (this.service.entidad.equals("LDA")) {
            if (this.tipoTallerNeumaticos)
                tiposDestino = new String[]{TIPO_DESTINO_TALLER_NEUMATICOS};
            else if (this.tipoTallerNoModificable)
                tiposDestino = new String[]{this.service.realDestineType};
            else if (this.tipoTallerModificable)
                tiposDestino = new String[]{this.service.realDestineType, "BASE COLABORADOR", "OTRO"};
            else
                tiposDestino = new String[]{"BASE COLABORADOR", "OTRO"};
        } else if (this.service.gav == 1) {
            tiposDestino = new String[]{"LUGAR DE PERCANCE", "TALLER BASE COLABORADOR", "BASE COLABORADOR", "TALLER RED MECANICA", "DOMICILIO", "SERVICIO OFICIAL", "TALLER AUTO CHAPA", "TALLER AUTO LUNAS", "TALLER MOTO", "TALLER MANUAL", "DESGÜACE CAT", "OTRO"};
        } else {
            tiposDestino = new String[]{"TALLER SO MOTO", "TALLER SO COCHE", "TALLER SO CAMION", "TALLER CHAPA MOTO", "TALLER CHAPA COCHE", "TALLER CHAPA CAMION", "TALLER RED MECANICA MOTO", "TALLER RED MECANICA COCHE", "TALLER RED MECANICA CAMION", "OTRO TIPO TALLER", "BASE COLABORADOR", "DESTINO VIAJE / CONTINUACION", "PERCANCE", "DOMICILIO", "OTRO", "TALLER LUNA", "OFICINA ALQUILER", "ESTACION TREN / AUTOBUS", "HOSPITAL", "AEROPUERTO", "ADVANTAGE", "GOLDCAR", "TALLER R. EXPRESS", "LUGAR DE VIAJE", "ALOJAMIENTO"};
        }

        spinnerTipoDestino.setAdapter(new ArrayAdapter(this, R.layout.textviewspinner, tiposDestino));

        // Exact, case-sensitive match. If several rows matched, the last would win. With no match
        // the spinner stays on row 0.
        for(int i=0;i<spinnerTipoDestino.getCount();i++){
            if(spinnerTipoDestino.getAdapter().getItem(i).toString().equals(this.service.realDestineType)){
                spinnerTipoDestino.setSelection(i);
                destinoInformadoItemPosition =i;
            }
        }


        // The type stays editable for modifiable workshop types even though block is set.
        if ((block && (!tipoTallerModificable)) || tipoTallerNeumaticos) {
            spinnerTipoDestino.setEnabled(false);
        }

        // Rows are compared upper-cased against the informed province with accents removed, so an
        // informed "Málaga" matches a row "MALAGA". With no match the current selection stays.
        for(int i=0;i<spinnerProvincia.getCount();i++){
            String p = TextUtil.removeTildes(this.service.realDestineProvince);
            if(spinnerProvincia.getAdapter().getItem(i).toString().toUpperCase().equals(p.toUpperCase())){
                spinnerProvincia.setSelection(i);
            }

        }
        // All text fields and the province follow the same lock: block, blockedByCompany or the
        // tyre workshop type.
        spinnerProvincia.setEnabled(!(block || blockedByCompany || tipoTallerNeumaticos));

        // txtComments holds the destination place name (realDestinePlace). The extra comments are
        // in txtAdditionalInfo.
        editTextTipoDestino = (EditText) findViewById(R.id.txtComments);
        editTextTipoDestino.setText(this.service.realDestinePlace);
        editTextTipoDestino.setEnabled(!(block || blockedByCompany || tipoTallerNeumaticos));

        editTextDireccion = (EditText) findViewById(R.id.txtAddres);
        editTextDireccion.setText(this.service.realDestineAddress);
        editTextDireccion.setEnabled(!(block || blockedByCompany || tipoTallerNeumaticos));

        this.editTextLocalidad = (EditText) findViewById(R.id.txtTown);
        this.editTextLocalidad.setText(this.service.realDestineTown);
        this.editTextLocalidad.setEnabled(!(block || blockedByCompany || tipoTallerNeumaticos));

        editTextInfoAdicional = (EditText) findViewById(R.id.txtAdditionalInfo);
        editTextInfoAdicional.setText(this.service.destineComments);
        editTextInfoAdicional.setEnabled(!(block || blockedByCompany || tipoTallerNeumaticos));

        this.buttonLocation = (Button) findViewById(R.id.btnLocation);
        this.buttonSearch = (Button) findViewById(R.id.btnSearch);

        buttonLocation.setEnabled(!tipoTallerNeumaticos);
        buttonSearch.setEnabled(!tipoTallerNeumaticos);

        // For the tyre workshop the buttons are also hidden, not only disabled.
        if(tipoTallerNeumaticos) {
            Button buttonLocation = (Button) findViewById(R.id.btnLocation);
            Button buttonSearch = (Button) findViewById(R.id.btnSearch);
            buttonLocation.setEnabled(false);
            buttonLocation.setVisibility(View.GONE);
            buttonSearch.setEnabled(false);
            buttonSearch.setVisibility(View.GONE);
        }

        // Modifiable workshop types get no warning even when block is set.
        if((block && (!tipoTallerModificable)) || blockedByCompany) {
            Toast.makeText(this, "El servicio tiene el destino bloqueado por la compañia.", Toast.LENGTH_LONG).show();
        }
        else if(tipoTallerNeumaticos){
            Toast.makeText(this, "Atención: el vehículo debe ir al Taller Neumáticos informado, no se puede modificar el destino sin autorización de LDA", Toast.LENGTH_LONG).show();
        }

        // Snapshot of the initial values, which selectTipoDestinoLDA restores when the informed
        // type is picked again. The province spinner must have a selected item here, or toString
        // would be called on null.
        nombreDestino = editTextTipoDestino.getText().toString();
        direccion = editTextDireccion.getText().toString();
        localidad = editTextLocalidad.getText().toString();
        provincia = spinnerProvincia.getSelectedItem().toString();
        comments = editTextInfoAdicional.getText().toString();
        destineX = longitud;
        destineY = latitud;
        // This runs last because it reads this.service.idBase to preselect the base row.
        configListaBases();
    }

    public void onClickSearch(View v) {
        // The result arrives in onActivityResult under Global.SEARCH_ADDRESS_REQUEST.
        Intent intent = new Intent(this, SearchAddressActivity.class);
        startActivityForResult(intent, Global.SEARCH_ADDRESS_REQUEST);
    }

    public void onClickLocation(View v) {
        this.getLocationTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Global.SEARCH_ADDRESS_REQUEST && resultCode == RESULT_OK) {
            // For LDA, a searched address switches the type to "OTRO". The flag makes the next
            // selection callback return early. Without it, selectTipoDestinoLDA would see a row
            // other than the informed one and clear the address and town filled in below. An
            // "OTRO" already selected is left alone, since selecting it again fires no callback.
            if(Global.business().currentService.isLda()) {
                for(int i=0;i<spinnerTipoDestino.getCount();i++){
                    if(spinnerTipoDestino.getAdapter().getItem(i).toString().equals("OTRO") && spinnerTipoDestino.getSelectedItemPosition() != i){
                        ignoreOtroSelected=true;
                        spinnerTipoDestino.setSelection(i);
                    }
                }
            }
            // The result carries a DatosBusqueda as JSON under the "ADDRESS" extra. Its direccion
            // is a comma-separated string.
            DatosBusqueda datosBusqueda = (DatosBusqueda) Json.deserialize(data.getExtras().getString("ADDRESS"), DatosBusqueda.class);
            this.latitud = datosBusqueda.latitud;
            this.longitud = datosBusqueda.longitud;

            if (this.latitud == null) {
                this.latitud = "";
            }
            if (this.longitud == null) {
                this.longitud = "";
            }

            this.searchAddressSelected = true;

            // Split on commas: street, then town, then province, each trimmed, and "" when that
            // part is absent. For example, "Calle Mayor 3, Sevilla, Sevilla" gives address "Calle
            // Mayor 3", city "Sevilla" and subregion "Sevilla". A value with no comma leaves town
            // and province empty.
            String address = datosBusqueda.direccion.split(",").length > 0 ? datosBusqueda.direccion.split(",")[0].trim() : "";
            String city = datosBusqueda.direccion.split(",").length > 1 ? datosBusqueda.direccion.split(",")[1].trim() : "";
            String subregion = datosBusqueda.direccion.split(",").length > 2 ? datosBusqueda.direccion.split(",")[2].trim() : "";

            // The province is matched upper-cased and without accents. With no match the current
            // selection stays.
            Spinner spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
            for(int i=0;i<spinnerProvinces.getCount();i++){
                subregion = TextUtil.removeTildes(subregion);
                if(spinnerProvinces.getAdapter().getItem(i).toString().toUpperCase().equals(subregion.toUpperCase())){
                    spinnerProvinces.setSelection(i);
                }
            }

            EditText txtAddres = (EditText) findViewById(R.id.txtAddres);
            txtAddres.setText(address);

            EditText txtTown = (EditText) findViewById(R.id.txtTown);
            txtTown.setText(city);
            // Clears ignorarCoordenadas, which selectTipoDestinoLDA sets when a type other than
            // the informed one is chosen.
            Global.business().currentService.ignorarCoordenadas = false;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validation runs in order: GPS availability, type, address, town, province. The first failure
     * shows a message and returns without any state change. Fields that already passed are written
     * to the service first, so an early return can leave it partly updated.
     */
    public void onClickAccept(View v) {
        try {
            if (Global.business() == null)
                return;

            // The activity's own service is put back as current before it is written to.
            Global.business().currentService = this.service;
            // The GPS message shows only for the "LDA" entity, and only when the service has no
            // real latitude, no latitude was picked, GPS is off, and the destination is either
            // editable or a modifiable workshop moved off row 0.
            if (Global.business().currentService.realDestineGPSPositionY.equals("") &&
                    ((!(block || blockedByCompany || tipoTallerNeumaticos) || (this.tipoTallerModificable && (this.spinnerTipoDestino.getSelectedItemPosition() > 0)))) && (latitud != null && latitud.equals("") && !Global.business().getGpsEnabled() && Global.business().currentService.entidad.equals("LDA"))) {
                Utils.showMessage(this, this.getString(R.string.GpsDisabledMessage), "EvneVel");
                return;
            }

            Spinner spinnerTipoDestino = (Spinner) findViewById(R.id.spinnerTypeDestine);
            if (spinnerTipoDestino.getSelectedItem().toString().equals("")) {
                Utils.showMessage(this, this.getString(R.string.fill_destination), "EvneVel");
                return;
            }
            Global.business().currentService.realDestineType = spinnerTipoDestino.getSelectedItem().toString();

            EditText txtComments = (EditText) findViewById(R.id.txtComments);
            Global.business().currentService.realDestinePlace = txtComments.getEditableText().toString();

            EditText txtAddres = (EditText) findViewById(R.id.txtAddres);
            // Dots are stripped before the blank check, so "." or " .. " count as empty. The
            // stored value is the raw text.
            if (txtAddres.getEditableText().toString().replace(".","").trim().equals("")) {
                Utils.showMessage(this, this.getString(R.string.fill_address), "EvneVel");
                return;
            }
            Global.business().currentService.realDestineAddress = txtAddres.getEditableText().toString();

            EditText txtTown = (EditText) findViewById(R.id.txtTown);
            if (txtTown.getEditableText().toString().replace(".","").trim().equals("")) {
                Utils.showMessage(this, this.getString(R.string.fill_locality), "EvneVel");
                return;
            }
            Global.business().currentService.realDestineTown = txtTown.getEditableText().toString();

            Spinner spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
            if (spinnerProvinces.getSelectedItem().toString().equals("")) {
                Utils.showMessage(this, this.getString(R.string.fill_province), "EvneVel");
                return;
            }
            Global.business().currentService.realDestineProvince = spinnerProvinces.getSelectedItem().toString();

            EditText txtAdditionalInfo = (EditText) findViewById(R.id.txtAdditionalInfo);
            Global.business().currentService.destineComments = txtAdditionalInfo.getEditableText().toString();

            // Empty coordinates or "0.0" count as having no picked position. The service then
            // keeps its planned destination coordinates, and searchAddressSelected is false. An
            // LDA destination of type "OTRO" blocks acceptance instead.
            if (this.latitud.equals("") || this.longitud.equals("") || this.latitud.equals("0.0") || this.longitud.equals("0.0")) {
                boolean isLDA = this.service.entidad.equals("LDA");
                boolean destineTypeIsOther = spinnerTipoDestino.getSelectedItem().toString().equals("OTRO");

                if (isLDA && destineTypeIsOther) {
                    String title = getString(R.string.aviso_lda_finalizar_ubicacion);
                    String message = getString(R.string.debe_finalizar_desde_efiweb);
                    Utils.showMessage(this, message, title);
                    return;
                }
                String destineX = Global.business().currentService.destineGPSPositionX;
                String destineY = Global.business().currentService.destineGPSPositionY;
                Global.business().currentService.realDestineGPSPositionY = destineY;
                Global.business().currentService.realDestineGPSPositionX = destineX;
                Global.business().currentService.searchAddressSelected = false;
            }
            else {
                // A picked position wins: Y gets latitude and X gets longitude.
                Global.business().currentService.realDestineGPSPositionY = this.latitud;
                Global.business().currentService.realDestineGPSPositionX = this.longitud;
                Global.business().currentService.searchAddressSelected = true;
            }

            CService currentService = Global.business().currentService;
            // The snapshot is refreshed so that onPostExecuteChangeStatus sends the accepted
            // values.
            nombreDestino = editTextTipoDestino.getText().toString();
            direccion = editTextDireccion.getText().toString();
            localidad = editTextLocalidad.getText().toString();
            provincia = spinnerProvincia.getSelectedItem().toString();
            comments = editTextInfoAdicional.getText().toString();
            // A change is requested only from the located or repairing states, or from
            // transporting when assistanceType is non-empty. In any other state the values stay
            // written to the in-memory service, but nothing is sent and the screen stays open.
            if(currentService.state == ServiceState.located.getValue() || currentService.state == ServiceState.repairing.getValue() ||
                    ((currentService.state == ServiceState.transporting.getValue() || currentService.state == ServiceState.repairing.getValue()) && !currentService.assistanceType.equals(""))
                    ){
                changeStatusTask();
            }
        }
        catch(Exception ex) {
            // Any exception, such as a null selected item, is only logged.
            Log.write(getThis(), ex);
        }
    }

    /**
     * Disables Accept and shows the progress dialog. Both are undone in onPostExecuteChangeStatus.
     */
    private void changeStatusTask() {

        Button buttonAccept = (Button) findViewById(R.id.btnAccept);
        buttonAccept.setEnabled(false);

        if (this.progressDialogFinalize != null)
            this.progressDialogFinalize.show();

        try {
            ServiceState statusToChange = ServiceState.finalized;
            // The transport form moves the service to transporting without coordinates. Otherwise
            // it is finalized, passing the real destination as latitude (Y) then longitude (X),
            // with zeros for the last two arguments.
            if(isTraslateForm) {
                statusToChange = ServiceState.transporting;
                ServiceUtil.changeStatusTask(this.getThis(), Global.business().currentService, statusToChange);
            } else {
                CService currentService = Global.business().currentService;
                String destineX = currentService.realDestineGPSPositionX;
                String destineY = currentService.realDestineGPSPositionY;

                ServiceUtil.changeStatusTask(this.getThis(), Global.business().currentService, statusToChange, destineY, destineX, 0,0);
            }
        } catch (Exception e) {
            Log.write(this.getThis(), "ServiceDestineInformation error: " + e.toString());
        }
    }

    @Override
    public void onPostExecuteChangeStatus (String inCodeReason,CService currentService,ServiceState state,int inSitu,int km){
        // A non-empty inCodeReason is treated as success.
        if (inCodeReason != null && !inCodeReason.isEmpty()) {
            try {
                // Sends the service with the snapshot fields and idBaseColaborador. This runs
                // before the isActive check, so it also happens when the screen is gone.
                Global.business().sendServiceToTecofisaTask(getApplicationContext(), currentService, 0, 0, idBaseColaborador, nombreDestino,direccion,localidad,provincia,comments);
            } catch (Exception ex) {
                Log.write(this.getThis(), String.valueOf(getClass()) + " => " + ex.toString());
            }
        }

        // The rest works on views, so it stops when the activity is no longer active.
        if(!this.isActive()){
            return;
        }

        Button buttonAccept = (Button) findViewById(R.id.btnAccept);
        buttonAccept.setEnabled(true);
        if (this.progressDialogFinalize != null)
            this.progressDialogFinalize.dismiss();

        if (inCodeReason != null && !inCodeReason.isEmpty()) {
            try {
                // On success: mark the frame sent, save the service and close this screen.
                // finish() only schedules closing, so openSignatureActivity can still start the
                // next screen.
                OnFrameSent();
                Global.business().updateService(Global.business().currentService);
                finish();
                openSignatureActivity();
            } catch (Exception e) {
                Log.write(this.getThis(), "ServiceDestineInformation error: " + e.toString());
                OnFrameFailed();
                Utils.showAlert(this.getApplicationContext(), "", "Hubo un error en el servidor, inténtelo de nuevo");
            }
        } else {
            // On failure the alert is shown and the screen closes anyway. Accept is already
            // re-enabled above.
            OnFrameFailed();
            Utils.showAlert(this.getApplicationContext(), "", "Hubo un error en el servidor, inténtelo de nuevo");
            finish();
        }
    }

    private void openSignatureActivity(){
        // When transporting, the signature screen opens only if the client signature or the damage
        // report is empty. inSitu is set to -1 on every path.
        if(Global.business().currentService.state == ServiceState.SS_TRANSPORTING) {
            Global.business().currentService.inSitu=-1;
            // This checks the activity's own service reference, which onClickAccept put back as
            // current. The signature screen gets the "type" extra 1.
            if (this.service.clientSignature.equals("") || this.service.damageReport.equals("")) {
                Intent intent = new Intent(this, SignatureActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }
        else{
            Global.business().currentService.inSitu=-1;
        }
    }

    /**
     * Runs for every type selection, whether by the user or by code. A pending ignoreOtroSelected
     * swallows exactly one call. For "LDA" the work goes to selectTipoDestinoLDA and firstTime is
     * cleared. Other entities only update the bases selector.
     */
    private void selectItemTipoDestino(AdapterView<?> parent, int position) {
        if(ignoreOtroSelected){
            ignoreOtroSelected = false;
            return;
        }
        String item = (String) parent.getItemAtPosition(position);
        if(!item.equals("BASE COLABORADOR")){
            idBaseColaborador=-1;
        }
        if (this.service.entidad.equals("LDA")) {
            selectTipoDestinoLDA(parent, position, item);

            if(!this.service.entidad.equals("LDA") && !firstTime && !this.tipoTallerModificable){
                if(!spinnerTipoDestino.getSelectedItem().toString().equals(this.service.realDestineType)) {
                    for(int i=0;i<spinnerTipoDestino.getCount();i++){
                        if(spinnerTipoDestino.getAdapter().getItem(i).toString().equals("OTRO")){
                            spinnerTipoDestino.setSelection(i);
                        }
                    }
                }

                EditText txtComments = (EditText) findViewById(R.id.txtComments);
                txtComments.setText("");
                txtComments.setEnabled(true);

                EditText txtAddres = (EditText) findViewById(R.id.txtAddres);
                txtAddres.setText("");
                txtAddres.setEnabled(true);

                EditText txtTown = (EditText) findViewById(R.id.txtTown);
                txtTown.setText("");
                txtTown.setEnabled(true);

                EditText txtAdditionalInfo = (EditText) findViewById(R.id.txtAdditionalInfo);
                txtAdditionalInfo.setText("");
                txtAdditionalInfo.setEnabled(true);

                Spinner spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
                spinnerProvinces.setSelection(0);
                spinnerProvinces.setEnabled(true);

                Button btnLocation = (Button) findViewById(R.id.btnLocation);
                btnLocation.setEnabled(true);

                Button btnSearch = (Button) findViewById(R.id.btnSearch);
                btnSearch.setEnabled(true);
            }
            firstTime = false;
            return;
        }

        checkBasesSelector(item);
    }

    /**
     * Four cases by selected row. "PERCANCE" reloads and locks the informed values. "BASE
     * COLABORADOR" fills the form from the service's base. Any other row that is not the informed
     * one clears and unlocks the form. The informed row restores the onCreate snapshot,
     * coordinates included.
     */
    private void selectTipoDestinoLDA(AdapterView<?> parent, int position, String item) {

        // For "BASE COLABORADOR", checkBasesSelector already calls updateDireccionBase, and the
        // branch below calls it again with the same result.
        checkBasesSelector(item);


        // PERCANCE
        String selectedItem = (String) parent.getItemAtPosition(position);

        // Compared ignoring case. The informed values come straight from the service, not from the
        // snapshot.
        if(selectedItem.equalsIgnoreCase("PERCANCE")){
            this.configProvincia(service.realDestineProvince);
            this.spinnerProvincia.setEnabled(false);

            this.editTextTipoDestino.setText(service.realDestinePlace);
            this.editTextDireccion.setText(service.realDestineAddress);
            this.editTextLocalidad.setText(service.realDestineTown);
            this.editTextInfoAdicional.setText(service.destineComments);

            this.editTextTipoDestino.setEnabled(false);
            this.editTextDireccion.setEnabled(false);
            this.editTextLocalidad.setEnabled(false);
            this.editTextInfoAdicional.setEnabled(false);

            this.buttonLocation.setEnabled(false);
            this.buttonSearch.setEnabled(false);
            Global.business().currentService.ignorarCoordenadas = false;
        }
        else if(selectedItem.equalsIgnoreCase("BASE COLABORADOR")){
            updateDireccionBase();
        }
        else if(destinoInformadoItemPosition != position){
            this.spinnerProvincia.setEnabled(true);

            this.editTextTipoDestino.setText("");
            this.editTextDireccion.setText("");
            this.editTextLocalidad.setText("");
            this.editTextInfoAdicional.setText("");

            this.editTextTipoDestino.setEnabled(true);
            this.editTextDireccion.setEnabled(true);
            this.editTextLocalidad.setEnabled(true);
            this.editTextInfoAdicional.setEnabled(true);

            this.buttonLocation.setEnabled(true);
            this.buttonSearch.setEnabled(true);
            // onActivityResult and onPostLocationTask set this back to false once a new position
            // is picked.
            Global.business().currentService.ignorarCoordenadas = true;
        }
        else{
            // The snapshot reflects onCreate, or the last accept if the screen is still open.
            this.configProvincia(this.provincia);
            this.spinnerProvincia.setEnabled(false);

            this.editTextTipoDestino.setText(this.nombreDestino);
            this.editTextDireccion.setText(this.direccion);
            this.editTextLocalidad.setText(this.localidad);
            this.editTextInfoAdicional.setText(this.comments);

            this.editTextTipoDestino.setEnabled(false);
            this.editTextDireccion.setEnabled(false);
            this.editTextLocalidad.setEnabled(false);
            this.editTextInfoAdicional.setEnabled(false);

            this.buttonLocation.setEnabled(false);
            this.buttonSearch.setEnabled(false);


            // The coordinates go back to the values loaded in onCreate and are written straight
            // into the service, undoing any searched or GPS position.
            latitud = this.destineY;
            longitud = this.destineX;
            service.realDestineGPSPositionX = longitud;
            service.realDestineGPSPositionY = latitud;
            service.ignorarCoordenadas = false;
        }
    }

    /**
     * For "BASE COLABORADOR", fills the form from the service's base, and shows the bases list
     * only when the business layer's collaborator check also passes. Any other type hides the
     * list. Exceptions are only logged, so after a failure the visibility stays as it was.
     */
    private void checkBasesSelector(String item) {
        try {
            if(item.equals("BASE COLABORADOR")){
                updateDireccionBase();
            }
            if (Global.business().isColaboradorTecofisa() && item.equals("BASE COLABORADOR")) {
                this.textViewListaBases.setVisibility(View.VISIBLE);
                this.spinnerListaBases.setVisibility(View.VISIBLE);
            }
            else {
                this.textViewListaBases.setVisibility(View.GONE);
                this.spinnerListaBases.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.write(this.getThis(), ex);
        }
    }

    /**
     * Copies the name, address, town and province of the service's base (idBase) into the form.
     * The coordinates are not changed. An id of 0 or less leaves the form untouched. A positive id
     * must be a key of getBases().
     */
    private void updateDireccionBase() {
        int idBase = Global.business().currentService.idBase;
        if (idBase > 0) {
            CBase base = Global.business().getBases().get(idBase);

            EditText txtComments = (EditText) findViewById(R.id.txtComments);
            txtComments.setText(base.nombre);
            EditText txtAddres = (EditText) findViewById(R.id.txtAddres);
            txtAddres.setText(base.direccion);
            EditText txtTown = (EditText) findViewById(R.id.txtTown);
            txtTown.setText(base.localidad);
            Spinner spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
            for(int i=0;i<spinnerProvinces.getCount();i++){
                String p = TextUtil.removeTildes(base.provincia);
                if(spinnerProvinces.getAdapter().getItem(i).toString().toUpperCase().equals(p.toUpperCase())){
                    spinnerProvinces.setSelection(i);
                }
            }
        }
    }

    /**
     * Selects the row equal to the given name, ignoring case and accents. With no match the
     * selection stays.
     */
    private void configProvincia(String provincia) {
        String p = TextUtil.removeTildes(provincia);
        for(int i=0;i<spinnerProvincia.getCount();i++){

            if(spinnerProvincia.getAdapter().getItem(i).toString().toUpperCase().equals(p.toUpperCase())){
                spinnerProvincia.setSelection(i);
            }
        }
    }

    /**
     * ********************* Obtener Ubicación **********************
     */

    private void getLocationTask() {
        // The dialog blocks the screen until onPostLocationTask dismisses it, which happens on
        // both success and error.
        this.progressDialogLocation.show();

        // The current GPS fix comes from the business layer and is then reverse-geocoded. Only the
        // first result is used.
        CoordPoint gpsLatLong = Global.business().getGpsLatLong(this.getThis());
        double latitude = gpsLatLong.latitud;
        double longitude = gpsLatLong.longitud;
        // The device's position is the picked one. A failed lookup clears it again.
        this.latitud = String.valueOf(latitude);
        this.longitud = String.valueOf(longitude);

        EfiLocation.geocoding().getLocation(latitude, longitude, new IEfiLocationListener<List<CLocation>>() {
            @Override
            public void onSuccess(List<CLocation> locations) {
                CLocation location = null;

                // A null or empty result list is handled like an error.
                if (locations != null && locations.size() > 0) {
                    location = locations.get(0);
                }

                onPostLocationTask(location);
            }

            @Override
            public void onError(EfiLocationException exception) {
                onPostLocationTask(null);
            }
        });
    }

    private void showLocationNotFoundAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceDestineInfoActivity.this);
        builder.setTitle("EvneVel");
        builder.setMessage("No pudo obtenerse geolocalización. Deberá finalizar en Efiweb.");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the address, province and town from a geocoded location and, for "LDA", switches the
     * type to "OTRO". A null location clears the picked position and warns the user.
     */
    private void onPostLocationTask(CLocation location) {
        this.progressDialogLocation.dismiss();
        if (location == null) {
            this.latitud = "";
            this.longitud = "";
            // The service's real coordinates are cleared as well. onClickAccept then falls back to
            // the planned destination or, for an "LDA" "OTRO" type, refuses to accept.
            this.service.realDestineGPSPositionX = "";
            this.service.realDestineGPSPositionY = "";
            showLocationNotFoundAlert();
        } else {
            String address = location.address;
            String city = location.city;
            String subregion = location.subregion.name;
            // The number is turned into a string, and "0" means there is no street number. For
            // example, address "Calle Mayor" with number 3 gives "Calle Mayor, 3", and with number
            // 0 just "Calle Mayor".
            String streetNumber = location.number + "";

            EditText txtAddres = (EditText) findViewById(R.id.txtAddres);
            if (streetNumber.equals("0")) {
                txtAddres.setText(address);
            } else {
                txtAddres.setText(address + ", " + streetNumber);
            }


            // The province is matched upper-cased and without accents. With no match the current
            // selection stays.
            Spinner spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
            for(int i=0;i<spinnerProvinces.getCount();i++){
                subregion = TextUtil.removeTildes(subregion);
                if(spinnerProvinces.getAdapter().getItem(i).toString().toUpperCase().equals(subregion.toUpperCase())){
                    spinnerProvinces.setSelection(i);
                }
            }

            EditText txtTown = (EditText) findViewById(R.id.txtTown);
            txtTown.setText(city);
            Global.business().currentService.ignorarCoordenadas=false;

            // As for a searched address, the switch to "OTRO" must not clear the fields just filled.
            if(Global.business().currentService.isLda()) {
                for(int i=0;i<spinnerTipoDestino.getCount();i++){
                    if(spinnerTipoDestino.getAdapter().getItem(i).toString().equals("OTRO") && spinnerTipoDestino.getSelectedItemPosition() != i){
                        ignoreOtroSelected=true;
                        spinnerTipoDestino.setSelection(i);
                    }
                }
            }
        }
    }

    /** ************************************
     *
     * BASES
     *
     */

    private void configListaBases() {
        // Builds the bases spinner from getBases() in the map's iteration order, keeping idBases
        // parallel to the rows, then preselects the row of the service's idBase. index counts the
        // rows before the match and stops growing once it is found; for example, ids 4, 7, 9 with
        // idBase 7 give index 1. With no match, no explicit selection is made.
        this.idBases = new ArrayList<>();

        this.textViewListaBases = (TextView) findViewById(R.id.textViewListaBases);
        this.spinnerListaBases = (Spinner) findViewById(R.id.spinnerListaBases);
        // Each selection in the list calls selectBase, which updates the service's base and
        // refills the form.
        this.spinnerListaBases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                selectBase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Rows hold base names only. The matching ids are kept in idBases at the same positions.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.idBases.clear();
        int index = 0;
        boolean selected = false;
        for (CBase base : Global.business().getBases().values()) {
            adapter.add(base.nombre);
            this.idBases.add(base.id);
            if (base.id == this.service.idBase) {
                selected = true;
            } else if(!selected) {
                index++;
            }
        }

        this.spinnerListaBases.setAdapter(adapter);

        if (selected) {
            this.spinnerListaBases.setSelection(index);
        }
    }

    private void selectBase() {
        // Copies the chosen row's base id into the service and into idBaseColaborador, then
        // refills the form from that base. The size check skips the update for a position past the
        // end of idBases.
        int position = this.spinnerListaBases.getSelectedItemPosition();
        if (this.idBases != null && this.idBases.size() > position) {
            this.service.idBase = this.idBases.get(position);
            idBaseColaborador = this.service.idBase;
        }

        updateDireccionBase();
    }
}
