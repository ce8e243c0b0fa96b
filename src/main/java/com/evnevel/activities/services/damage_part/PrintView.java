/*
 * Renders a printable copy of the damage report before it is sent. The inflated layout holds text
 * containing $name$ placeholders; generate replaces each one with values from
 * Global.business().currentService and from the company info, client info, authorization,
 * part-form and signatures views of the given DamagePartActivity, then places the signature and
 * damage drawings in image views. generate also stores the activity, the one piece of state
 * onLayout reads: the send task starts at once when the view is already laid out, otherwise from
 * onLayout once layout happens. Placeholders are filled only once, because the replaced text no
 * longer contains them.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CCompany;
import com.evnevel.business.CService;

import evnevel.com.R;

public class PrintView extends LinearLayout {
    private RelativeLayout firmaClienteLayout, firmaDestinoLayout, parteDanosLayout;
    private TextView expediente, fecha, compania, empresa, direccion, provincia, localidad, telefono, fax, email;
    private TextView numGrua, matricula, nombre, dni, marca, modelo, matricula2, kilometros, autorizacionPinzas;
    private TextView dvd, radio, cargador, navegador, datosTecnicos, llaves, tapacubos, rueda, permisoCirculacion;
    private TextView antena, triangulos, gato, chaleco, nivelGasolina, otros;
    private TextView direccionPercance, ciudadPercance, provinciaPercance;
    private TextView direccionDestino, ciudadDestino, provinciaDestino;
    private TextView proteccionDatos, firmaParteTrabajo;
    /**
     * Null until generate runs, so layout passes before that do nothing; once set it is never
     * cleared.
     */
    private DamagePartActivity damagePartActivity;

    public PrintView(Context context) {
        super(context);
        init();
    }

    public PrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_damagepart_print, this);
        // Firma Cliente
        firmaClienteLayout = (RelativeLayout) findViewById(R.id.firmaClienteLayout);
        // Firma Destino
        firmaDestinoLayout = (RelativeLayout) findViewById(R.id.firmaDestinoLayout);
        // Parte Daños
        parteDanosLayout = (RelativeLayout) findViewById(R.id.parteDanosLayout);

        // Cabecera
        expediente = (TextView) findViewById(R.id.expediente);
        fecha = (TextView) findViewById(R.id.fecha);
        compania = (TextView) findViewById(R.id.compania);
        empresa = (TextView) findViewById(R.id.empresa);
        direccion = (TextView) findViewById(R.id.direccion);
        provincia = (TextView) findViewById(R.id.provincia);
        localidad = (TextView) findViewById(R.id.localidad);
        telefono = (TextView) findViewById(R.id.telefono);
        fax = (TextView) findViewById(R.id.fax);
        email = (TextView) findViewById(R.id.email);

        // Datos Grúa/Vehículo Accidentado
        numGrua = (TextView) findViewById(R.id.numGrua);
        nombre = (TextView) findViewById(R.id.nombre);
        dni = (TextView) findViewById(R.id.dni);
        marca = (TextView) findViewById(R.id.marca);
        modelo = (TextView) findViewById(R.id.modelo);
        matricula = (TextView) findViewById(R.id.matricula);
        matricula2 = (TextView) findViewById(R.id.matricula2);
        kilometros = (TextView) findViewById(R.id.kilometros);
        autorizacionPinzas = (TextView) findViewById(R.id.autorizacionPinzas);

        // Equipamiento
        dvd = (TextView) findViewById(R.id.dvdTextView);
        radio = (TextView) findViewById(R.id.radioTextView);
        cargador = (TextView) findViewById(R.id.cargadorTextView);
        navegador = (TextView) findViewById(R.id.navegadorTextView);
        datosTecnicos = (TextView) findViewById(R.id.datosTecnicosTextView);
        llaves = (TextView) findViewById(R.id.llavesTextView);
        tapacubos = (TextView) findViewById(R.id.tapacubosTextView);
        rueda = (TextView) findViewById(R.id.ruedaTextView);
        permisoCirculacion = (TextView) findViewById(R.id.permisoTextView);
        antena = (TextView) findViewById(R.id.antenaTextView);
        triangulos = (TextView) findViewById(R.id.triangulosTextView);
        gato = (TextView) findViewById(R.id.gatoTextView);
        chaleco = (TextView) findViewById(R.id.chalecoTextView);
        nivelGasolina = (TextView) findViewById(R.id.nivelGasolina);
        otros = (TextView) findViewById(R.id.otros);

        // Datos Percance
        direccionPercance = (TextView) findViewById(R.id.direccionPercance);

        // Destino
        direccionDestino = (TextView) findViewById(R.id.direccionDestino);

        // Protección de Datos
        proteccionDatos = (TextView) findViewById(R.id.proteccionDatos);

        // Firma
        firmaParteTrabajo = (TextView) findViewById(R.id.firmaParteTrabajo);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs on every layout pass after generate, so executeSendTask is called again each time
        // the view is laid out, not only the first time.
        if (damagePartActivity != null) {
            damagePartActivity.executeSendTask();
        }
    }

    /**
     * Reads the part form, client and authorization widgets as they are at call time, so the print
     * shows what is on screen rather than what was last saved to the service.
     */
    public void generate(DamagePartActivity damagePartActivity) {
        // Stored before any filling so that, if the view is not yet laid out, onLayout can start
        // the send task later.
        this.damagePartActivity = damagePartActivity;

        CService service = Global.business().currentService;

        // A null company leaves the company placeholders in the header unreplaced; every other
        // value is passed to String.replace, which throws NullPointerException on a null
        // replacement, so those service fields need to be non-null.
        CCompany company = this.damagePartActivity.getCompanyInfoView().company;
        ClientInfoView clientInfo = this.damagePartActivity.getClientInfoView();
        AuthorizationView auth = this.damagePartActivity.getAuthorizationView();
        PartFormView form = this.damagePartActivity.getPartFormView();
        SignaturesView sign = this.damagePartActivity.getSignaturesView();

        // Cabecera
        String originalTexto = expediente.getText().toString();
        // Example: a text of Expediente: $expediente$ with service number 123 becomes Expediente:
        // 123; a second generate finds no token and leaves it unchanged.
        String textoNuevo = originalTexto.replace("$expediente$", service.number);
        expediente.setText(textoNuevo);

        originalTexto = fecha.getText().toString();
        textoNuevo = originalTexto.replace("$fecha$", service.deferredDateTime);
        fecha.setText(textoNuevo);

        originalTexto = compania.getText().toString();
        textoNuevo = originalTexto.replace("$compania$", service.company);
        compania.setText(textoNuevo);

        // Empresa
        if (company != null) {
            originalTexto = empresa.getText().toString();
            textoNuevo = originalTexto.replace("$empresa$", company.name);
            empresa.setText(textoNuevo);

            originalTexto = direccion.getText().toString();
            textoNuevo = originalTexto.replace("$direccion$", company.address);
            direccion.setText(textoNuevo);

            originalTexto = provincia.getText().toString();
            textoNuevo = originalTexto.replace("$provincia$", company.city);
            provincia.setText(textoNuevo);

            originalTexto = localidad.getText().toString();
            textoNuevo = originalTexto.replace("$localidad$", company.town);
            localidad.setText(textoNuevo);

            originalTexto = telefono.getText().toString();
            textoNuevo = originalTexto.replace("$telefono$", company.tlf);
            telefono.setText(textoNuevo);

            originalTexto = fax.getText().toString();
            textoNuevo = originalTexto.replace("$fax$", company.fax);
            fax.setText(textoNuevo);

            originalTexto = email.getText().toString();
            textoNuevo = originalTexto.replace("$email$", company.email);
            email.setText(textoNuevo);
        }

        // Datos Grúa/Vehículo Accidentado
        originalTexto = numGrua.getText().toString();
        textoNuevo = originalTexto.replace("$numGrua$", service.vanCode);
        numGrua.setText(textoNuevo);

        originalTexto = matricula.getText().toString();
        textoNuevo = originalTexto.replace("$matricula$", service.vanPlate);
        matricula.setText(textoNuevo);

        originalTexto = nombre.getText().toString();
        textoNuevo = originalTexto.replace("$nombre$", service.contactName);
        nombre.setText(textoNuevo);

        originalTexto = dni.getText().toString();
        // Client fields come from the live widgets of ClientInfoView, not from the service, so
        // unsaved edits there are printed.
        textoNuevo = originalTexto.replace("$dni$", clientInfo.driverDniEditText.getText().toString());
        dni.setText(textoNuevo);

        originalTexto = marca.getText().toString();
        textoNuevo = originalTexto.replace("$marca$", clientInfo.brandTextView.getText().toString());
        marca.setText(textoNuevo);

        originalTexto = modelo.getText().toString();
        textoNuevo = originalTexto.replace("$modelo$", clientInfo.modelTextView.getText().toString());
        modelo.setText(textoNuevo);

        originalTexto = matricula2.getText().toString();
        textoNuevo = originalTexto.replace("$matricula2$", clientInfo.plateTextView.getText().toString());
        matricula2.setText(textoNuevo);

        originalTexto = kilometros.getText().toString();
        textoNuevo = originalTexto.replace("$kilometros$", clientInfo.kmEditText.getText().toString());
        kilometros.setText(textoNuevo);

        // autorizacionPinzas prints SI when texto1CheckBox of the authorization view is ticked and
        // NO otherwise.
        String clickString = "NO";
        if (auth.texto1CheckBox.isChecked()) {
            clickString = "SI";
        }
        originalTexto = autorizacionPinzas.getText().toString();
        textoNuevo = originalTexto.replace("$autorizacionPinzas$", clickString);
        autorizacionPinzas.setText(textoNuevo);

        // Equipamiento
        originalTexto = nivelGasolina.getText().toString();
        // Prints the fuel spinner's label, whereas PartFormView.getEquipamiento stores its
        // position; this needs the spinner to have a selected item.
        textoNuevo = originalTexto.replace("$nivelGasolina$", form.combustibleSpinner.getSelectedItem().toString());
        nivelGasolina.setText(textoNuevo);

        originalTexto = dvd.getText().toString();
        // Each equipment token takes SI or NO from the matching PartFormView checkbox; some tokens
        // differ from the widget names, such as $cargadorCds$ for cargadorCheckBox and $navegador$
        // for gpsCheckBox, and must match the layout text exactly.
        textoNuevo = originalTexto.replace("$dvd$", getCheckboxString(form.dvdCheckBox));
        dvd.setText(textoNuevo);

        originalTexto = radio.getText().toString();
        textoNuevo = originalTexto.replace("$radio$", getCheckboxString(form.radioCheckBox));
        radio.setText(textoNuevo);

        originalTexto = cargador.getText().toString();
        textoNuevo = originalTexto.replace("$cargadorCds$", getCheckboxString(form.cargadorCheckBox));
        cargador.setText(textoNuevo);

        originalTexto = navegador.getText().toString();
        textoNuevo = originalTexto.replace("$navegador$", getCheckboxString(form.gpsCheckBox));
        navegador.setText(textoNuevo);

        originalTexto = datosTecnicos.getText().toString();
        textoNuevo = originalTexto.replace("$datosTecnicos$", getCheckboxString(form.fichaTecnicaCheckBox));
        datosTecnicos.setText(textoNuevo);

        originalTexto = llaves.getText().toString();
        textoNuevo = originalTexto.replace("$llaves$", getCheckboxString(form.keysCheckBox));
        llaves.setText(textoNuevo);

        originalTexto = tapacubos.getText().toString();
        textoNuevo = originalTexto.replace("$tapacubos$", getCheckboxString(form.tapacubosCheckBox));
        tapacubos.setText(textoNuevo);

        originalTexto = rueda.getText().toString();
        textoNuevo = originalTexto.replace("$rueda$", getCheckboxString(form.ruedaCheckBox));
        rueda.setText(textoNuevo);

        originalTexto = permisoCirculacion.getText().toString();
        textoNuevo = originalTexto.replace("$permiso$", getCheckboxString(form.permisoCirculacionCheckBox));
        permisoCirculacion.setText(textoNuevo);

        originalTexto = antena.getText().toString();
        textoNuevo = originalTexto.replace("$antena$", getCheckboxString(form.antenaCheckBox));
        antena.setText(textoNuevo);

        originalTexto = triangulos.getText().toString();
        textoNuevo = originalTexto.replace("$triangulos$", getCheckboxString(form.trianguloCheckBox));
        triangulos.setText(textoNuevo);

        originalTexto = gato.getText().toString();
        textoNuevo = originalTexto.replace("$gato$", getCheckboxString(form.gatoCheckBox));
        gato.setText(textoNuevo);

        originalTexto = chaleco.getText().toString();
        textoNuevo = originalTexto.replace("$chaleco$", getCheckboxString(form.chalecoCheckBox));
        chaleco.setText(textoNuevo);

        originalTexto = otros.getText().toString();
        // Prints the whole otrosEditText text, including any ';' it contains.
        textoNuevo = originalTexto.replace("$otros$", form.otrosEditText.getText().toString());
        otros.setText(textoNuevo);

        // Datos Percance
        originalTexto = direccionPercance.getText().toString();
        textoNuevo = originalTexto.replace("$direccionPercance$", service.address);
        direccionPercance.setText(textoNuevo);

        // Destino
        originalTexto = direccionDestino.getText().toString();
        textoNuevo = originalTexto.replace("$direccionDestino$", service.destineAddress);
        direccionDestino.setText(textoNuevo);

        // Protección de Datos
        originalTexto = proteccionDatos.getText().toString();
        // The data-protection and signature texts are copied from the authorization view's text
        // views into their printed placeholders.
        textoNuevo = originalTexto.replace("$proteccionDatos$", auth.texto3TextView.getText().toString());
        proteccionDatos.setText(textoNuevo);

        // Firma
        originalTexto = firmaParteTrabajo.getText().toString();
        textoNuevo = originalTexto.replace("$firmaParteTrabajo$", auth.texto4TextView.getText().toString());
        firmaParteTrabajo.setText(textoNuevo);

        // Imágenes del último recuadro
        ImageView imageViewFirmaCliente = (ImageView) findViewById(R.id.firmaClienteImageView);
        ImageView imageViewFirmaDestino = (ImageView) findViewById(R.id.firmaDestinoImageView);
        ImageView imageViewParteDanios = (ImageView) findViewById(R.id.parteDanosImageView);
        // Each image shows the bitmap its canvas returns at this moment; the vehicle outline is
        // set below as the damage image's background, behind the drawing.
        imageViewFirmaCliente.setImageBitmap(sign.firmaClienteCanvas.getBitmap());
        imageViewFirmaDestino.setImageBitmap(sign.firmaDestinoCanvas.getBitmap());
        imageViewParteDanios.setImageBitmap(form.parteCanvas.getBitmap());
        // Chooses the outline by the spinner's label, not by its position as cambiarVehiculo does:
        // Moto gives the motorbike outline, Camión/Furgoneta the van outline, and Turismo or any
        // other label the tourism outline, so these strings must match the spinner entries
        // exactly.
        String tipoVehiculo = form.tipoVehiculoSpinner.getSelectedItem().toString();
        int drawableId = R.drawable.incident_report_tourism;
        if (tipoVehiculo != null && !tipoVehiculo.equals("Turismo")) {
            if (tipoVehiculo.equals("Moto")) {
                drawableId = R.drawable.incident_report_motorbike;
            } else if (tipoVehiculo.equals("Camión/Furgoneta")) {
                drawableId = R.drawable.incident_report_van;
            }
        }
        imageViewParteDanios.setBackground(getResources().getDrawable(drawableId));

        // Si el layout ya está hecho, comenzar la tarea de envío tras generar el parte
        // De otro modo, habrá que esperar a que el layout se haga para comenzar la tarea de envío
        if (isLaidOut())
            this.damagePartActivity.executeSendTask();
    }

    /**
     * Uses SI and NO for the printed report, unlike the 1 and 0 of PartFormView's equipment
     * encoding.
     */
    private String getCheckboxString(CheckBox chb) {
        if (chb.isChecked()) {
            return "SI";
        } else {
            return "NO";
        }
    }
}
