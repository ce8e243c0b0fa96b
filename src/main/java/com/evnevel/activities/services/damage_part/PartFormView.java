/*
 * Edits the damage part of a service: a drawing canvas, a vehicle-type spinner, thirteen equipment
 * checkboxes, a fuel spinner and a free-text field, all inflated from one layout. init fills these
 * widgets from Global.business().currentService by decoding its equipment string and vehicle type,
 * and locks them when the report was already sent. The vehicle spinner reports each selection to
 * cambiarVehiculo, which keeps the tipoVehiculo field in step and swaps the canvas outline.
 * getEquipamiento writes the widgets back in the same string layout that init reads.
 * hideViewsOnSave and showViewsPostSave detach and reattach the canvas, so they are called as a
 * pair around a save.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.widgets.CanvasView;

import evnevel.com.R;

public class PartFormView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    public CanvasView parteCanvas;
    private Button clearButton;
    public RelativeLayout parteCanvasLayout;
    public Spinner tipoVehiculoSpinner;
    public CheckBox dvdCheckBox, radioCheckBox, cargadorCheckBox, ruedaCheckBox, fichaTecnicaCheckBox, permisoCirculacionCheckBox, keysCheckBox, tapacubosCheckBox;
    public CheckBox gpsCheckBox, antenaCheckBox, gatoCheckBox, trianguloCheckBox, chalecoCheckBox;
    public Spinner combustibleSpinner;
    public EditText otrosEditText;
    private int tipoVehiculo; // the type the drawing is made on

    public PartFormView(Context context) {
        super(context);
        init();
    }

    public PartFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PartFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_damagepart_part_form, this);
        // Obtener referencias a los widgets
        parteCanvasLayout = (RelativeLayout) findViewById(R.id.canvasLayout);
        // Built with the tourism resources whatever the stored type is; the outline for the stored
        // type is applied only when the spinner's selection reaches cambiarVehiculo.
        parteCanvas = new CanvasView(getContext(), R.drawable.incident_report_tourism, R.drawable.rounded_border_tourism, Global.business().currentService.damageReport);
        parteCanvasLayout.addView(parteCanvas);
        clearButton = (Button) findViewById(R.id.clearButton);
        // The listener reads the parteCanvas field at click time, so after setParteCanvas it
        // clears the replacement canvas, not the one first added to the layout.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parteCanvas.clear();
            }
        });

        // Vehículo
        tipoVehiculoSpinner = (Spinner) findViewById(R.id.tipoVehiculoSpinner);
        // Every selection the spinner reports, including the one set further down, goes through
        // cambiarVehiculo, which clears the canvas when the type changes.
        tipoVehiculoSpinner.setOnItemSelectedListener(this);

        // Equipamiento
        dvdCheckBox = (CheckBox) findViewById(R.id.dvdCheckBox);
        radioCheckBox = (CheckBox) findViewById(R.id.radioCheckBox);
        cargadorCheckBox = (CheckBox) findViewById(R.id.cargadorCheckBox);
        ruedaCheckBox = (CheckBox) findViewById(R.id.ruedaCheckBox);
        fichaTecnicaCheckBox = (CheckBox) findViewById(R.id.fichaTecnicaCheckBox);
        permisoCirculacionCheckBox = (CheckBox) findViewById(R.id.permisoCirculacionCheckBox);
        keysCheckBox = (CheckBox) findViewById(R.id.keysCheckBox);
        tapacubosCheckBox = (CheckBox) findViewById(R.id.tapacubosCheckBox);
        antenaCheckBox = (CheckBox) findViewById(R.id.antenaCheckBox);
        gatoCheckBox = (CheckBox) findViewById(R.id.gatoCheckBox);
        trianguloCheckBox = (CheckBox) findViewById(R.id.trianguloCheckBox);
        chalecoCheckBox = (CheckBox) findViewById(R.id.chalecoCheckBox);
        gpsCheckBox = (CheckBox) findViewById(R.id.gpsCheckBox);

        combustibleSpinner = (Spinner) findViewById(R.id.combustibleSpinner);

        otrosEditText = (EditText) findViewById(R.id.otrosEditText);

        // Configurar los valores del equipamiento
        CService service = Global.business().currentService;
        String equipo = service.equipment;
        // Stays 0 when vehicleReportType is null or not a number, since parseInt throws in both
        // cases and the catch only logs.
        tipoVehiculo = 0;
        try {
            tipoVehiculo = Integer.parseInt(service.vehicleReportType);
        } catch (Exception e) {
            Log.write(getContext(), "warning, parseando vehicleReportType: " + e.toString());
        }
        tipoVehiculoSpinner.setSelection(tipoVehiculo);
        // Equipment string layout, read by index: characters 0 to 12 set the checkboxes in the
        // order below, character 13 is the fuel position, and the text after the first ';' fills
        // otrosEditText; for example 10010000000003;x checks dvdCheckBox and gpsCheckBox, selects
        // fuel position 3 and shows x.
        if (equipo != null && !equipo.isEmpty()) {
            // A string shorter than 14 characters throws at the first missing index; boxes set
            // before that keep their new values and the remaining widgets are left untouched.
            try {
                // Any character other than '1', including '0', leaves the box unchecked.
                dvdCheckBox.setChecked(equipo.charAt(0) == '1');
                radioCheckBox.setChecked(equipo.charAt(1) == '1');
                cargadorCheckBox.setChecked(equipo.charAt(2) == '1');
                gpsCheckBox.setChecked(equipo.charAt(3) == '1');
                ruedaCheckBox.setChecked(equipo.charAt(4) == '1');
                fichaTecnicaCheckBox.setChecked(equipo.charAt(5) == '1');
                permisoCirculacionCheckBox.setChecked(equipo.charAt(6) == '1');
                keysCheckBox.setChecked(equipo.charAt(7) == '1');
                tapacubosCheckBox.setChecked(equipo.charAt(8) == '1');
                antenaCheckBox.setChecked(equipo.charAt(9) == '1');
                gatoCheckBox.setChecked(equipo.charAt(10) == '1');
                trianguloCheckBox.setChecked(equipo.charAt(11) == '1');
                chalecoCheckBox.setChecked(equipo.charAt(12) == '1');
                int combustible = 0;
                try {
                    // Only the single character at index 13 is read; a non-digit there falls back
                    // to position 0 without stopping the steps after it.
                    combustible = Integer.parseInt(equipo.charAt(13) + "");
                } catch (Exception e) {
                    Log.write(getContext(), "warning, parseando equipamiento: " + e.toString());
                }
                combustibleSpinner.setSelection(combustible);
                // Takes only the text between the first and second ';'. With no ';' the index 1
                // access throws, the outer catch logs it, and the checkboxes and fuel set above
                // keep their values.
                otrosEditText.setText(equipo.split(";")[1]);
            } catch (Exception e) {
                Log.write(getContext(), "warning, parseando equipamiento: " + e.toString());
            }
        }

        // Si el parte ha sido enviado al servidor se impide modificar los campos
        if (service.damageReportSent) {
            // Only the spinners, checkboxes and text field are disabled; the canvas and its clear
            // button are not touched here.
            tipoVehiculoSpinner.setEnabled(false);
            dvdCheckBox.setEnabled(false);
            radioCheckBox.setEnabled(false);
            cargadorCheckBox.setEnabled(false);
            gpsCheckBox.setEnabled(false);
            ruedaCheckBox.setEnabled(false);
            fichaTecnicaCheckBox.setEnabled(false);
            permisoCirculacionCheckBox.setEnabled(false);
            keysCheckBox.setEnabled(false);
            tapacubosCheckBox.setEnabled(false);
            antenaCheckBox.setEnabled(false);
            gatoCheckBox.setEnabled(false);
            trianguloCheckBox.setEnabled(false);
            chalecoCheckBox.setEnabled(false);
            combustibleSpinner.setEnabled(false);
            otrosEditText.setEnabled(false);
        }
    }

    /**
     * Clears the drawing when the vehicle changes, so the spinner's first report of the stored
     * type keeps the saved drawing. Positions 0, 1 and 2
     * map to the tourism, motorbike and van outlines; any other position keeps the current
     * background.
     */
    public void cambiarVehiculo(int opcionVehiculo) {
        if (opcionVehiculo != tipoVehiculo)
            parteCanvas.clear();
        tipoVehiculo = opcionVehiculo;
        switch (opcionVehiculo) {
            case 0:
                parteCanvas.setBackgroundResource(R.drawable.rounded_border_tourism);
                break;
            case 1:
                parteCanvas.setBackgroundResource(R.drawable.rounded_border_motorbike);
                break;
            case 2:
                parteCanvas.setBackgroundResource(R.drawable.rounded_border_van);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as the vehicle type, so its entries have to stay
        // in the 0, 1, 2 order that cambiarVehiculo expects.
        cambiarVehiculo(position);
    }

    /**
     * With no selection the current type and drawing are kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public CanvasView getParteCanvas() {
        return parteCanvas;
    }

    /**
     * Only swaps the field: the canvas already added to parteCanvasLayout stays there, while
     * hideViewsOnSave and showViewsPostSave will then act on the new one.
     */
    public void setParteCanvas(CanvasView parteCanvas) {
        this.parteCanvas = parteCanvas;
    }

    public Button getClearButton() {
        return clearButton;
    }

    /**
     * Only swaps the field; the click listener set in init stays on the original button.
     */
    public void setClearButton(Button clearButton) {
        this.clearButton = clearButton;
    }

    /**
     * Takes the canvas out of its layout. showViewsPostSave makes the button visible again and
     * puts the canvas back.
     */
    public void hideViewsOnSave() {
        clearButton.setVisibility(View.INVISIBLE);
        parteCanvasLayout.removeView(parteCanvas);
    }

    /**
     * Expects the canvas to have been detached by hideViewsOnSave first, since adding a view that
     * already has a parent throws IllegalStateException.
     */
    public void showViewsPostSave() {
        clearButton.setVisibility(View.VISIBLE);
        parteCanvasLayout.addView(parteCanvas);
    }

    /**
     * Produces the same '1' that init compares against, so an encoded box reads back as checked.
     */
    private String getCheckboxValue(CheckBox chb) {
        if (chb.isChecked()) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Example: with dvdCheckBox and gpsCheckBox checked, fuel position 3 and text x, the result is
     * 10010000000003;x, which init decodes back to the same state because both use the same
     * checkbox order, with gps at index 3.
     */
    public String getEquipamiento() {
        // Se devuelve un carácter 1 o 0 por cada uno de los 13 checkboxes, indicando si ese
        // equipamiento está presente, seguido de la posición del combustible (en decimal),
        // un ';' y el texto adicional.
        return getCheckboxValue(dvdCheckBox) + getCheckboxValue(radioCheckBox) + getCheckboxValue(cargadorCheckBox) + getCheckboxValue(gpsCheckBox) + getCheckboxValue(ruedaCheckBox)
                + getCheckboxValue(fichaTecnicaCheckBox) + getCheckboxValue(permisoCirculacionCheckBox) + getCheckboxValue(keysCheckBox)
                + getCheckboxValue(tapacubosCheckBox) + getCheckboxValue(antenaCheckBox) + getCheckboxValue(gatoCheckBox)
                + getCheckboxValue(trianguloCheckBox) + getCheckboxValue(chalecoCheckBox) + combustibleSpinner.getSelectedItemPosition() + ";"
                + otrosEditText.getText().toString();
    }
}
