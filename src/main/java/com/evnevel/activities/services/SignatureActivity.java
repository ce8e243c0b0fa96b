/*
 * Collects the assistance report for the shared current service. For type 0 it shows the vehicle
 * damage sketch, the vehicle-type spinner and the client signature pad; for any other type it
 * shows only the destination signature pad. onCreate seeds three CanvasView pads from the
 * service's stored values and restores the stored vehicle type. The spinner callback swaps the
 * sketch background. onClickAccept encodes the visible pads back into the same service object,
 * saves it and closes the screen, while onDestroy clears all pads.
 */
package com.evnevel.activities.services;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.widgets.CanvasView;

import evnevel.com.R;

public class SignatureActivity extends EfiActivity implements AdapterView.OnItemSelectedListener{
    private TextView dniTextView;
    private Spinner vehicleTypeSpinner;
    private CanvasView vehicleCanvasView;
    private CanvasView clientCanvasView;
    private CanvasView destineCanvasView;

    private int signatureType; //0 en origen, 1 en destino
    private int vehicleType; // the type the sketch is drawn on

    private LinearLayout vehicleLayout;
    private LinearLayout clientLayout;
    private LinearLayout destineLayout;

    private RelativeLayout vehicleCanvasLayout;
    private RelativeLayout clientCanvasLayout;
    private RelativeLayout destineCanvasLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A missing extra falls back to 1, so the screen opens in destination mode.
        signatureType = getIntent().getIntExtra("type", 1);

        setTitle("Parte de Asistencia");

        dniTextView = (TextView) findViewById(R.id.dniEditText);
        dniTextView.setText(Global.business().currentService.contactDni);
        vehicleTypeSpinner = (Spinner) findViewById(R.id.vehicleTypeSpinner);
        vehicleTypeSpinner.setOnItemSelectedListener(this);


        // The sketch pad starts with the stored damageReport on the tourism drawables;
        // onItemSelected replaces the background once the spinner reports its type.
        vehicleCanvasView = new CanvasView(this,R.drawable.incident_report_tourism,R.drawable.rounded_border_tourism, Global.business().currentService.damageReport);
        clientCanvasView = new CanvasView(this, Global.business().currentService.clientSignature);
        destineCanvasView = new CanvasView(this, Global.business().currentService.destineSignature);
        // The stored type, or the first item while none is stored.
        try {
            vehicleType = Integer.parseInt(Global.business().currentService.vehicleReportType);
        } catch (NumberFormatException e) {
        }
        // vehicleType is assigned before this call, so the spinner's first report matches it and
        // the restored sketch survives. For example, stored "1" gives vehicleType 1, selection 1,
        // and a callback with position 1 that keeps the strokes and sets the motorbike border.
        vehicleTypeSpinner.setSelection(vehicleType);

        vehicleLayout = (LinearLayout) findViewById(R.id.vehicleLayout);
        clientLayout = (LinearLayout) findViewById(R.id.clientLayout);
        destineLayout = (LinearLayout) findViewById(R.id.destineLayout);

        vehicleCanvasLayout = (RelativeLayout) findViewById(R.id.vehicleCanvasLayout);
        clientCanvasLayout = (RelativeLayout) findViewById(R.id.clientCanvasLayout);
        destineCanvasLayout = (RelativeLayout) findViewById(R.id.destineCanvasLayout);


        vehicleCanvasLayout.addView(vehicleCanvasView);
        clientCanvasLayout.addView(clientCanvasView);
        destineCanvasLayout.addView(destineCanvasView);

        // Only 0 selects origin mode; every other value, including the default 1, falls to the
        // destination branch.
        if (signatureType == 0) {
            vehicleLayout.setVisibility(View.VISIBLE);
            clientLayout.setVisibility(View.VISIBLE);
            destineLayout.setVisibility(View.GONE);
        }
        else {
            vehicleLayout.setVisibility(View.GONE);
            clientLayout.setVisibility(View.GONE);
            destineLayout.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Erases only the vehicle pad. The service keeps its earlier encoded sketch until
     * onClickAccept overwrites it.
     */
    public void clearVehicleCanvas(View view){
        vehicleCanvasView.clear();
    }

    public void clearClientCanvas(View view){
        clientCanvasView.clear();
    }

    public void clearDestineCanvas(View view){
        destineCanvasView.clear();
    }

    /**
     * Writes only the fields of the visible section. Origin writes DNI, client signature, vehicle
     * type and sketch; destination writes only destineSignature. Any exception, including one from
     * save, is logged and leaves the screen open.
     */
    public void onClickAccept(View view){
        try {
            CService service = Global.business().currentService;
            if (signatureType == 0) {
                service.contactDni = dniTextView.getText().toString();
                service.clientSignature = clientCanvasView.encode();
                // The position is stored as text and parsed back in onCreate, so van (position 2)
                // is saved as "2".
                service.vehicleReportType = vehicleTypeSpinner.getSelectedItemPosition() + "";
                service.damageReport = vehicleCanvasView.encode();
            } else {
                service.destineSignature = destineCanvasView.encode();
            }

            service.save();


            Global.business().currentService = service;
            finish();
        }
        catch(Exception e){
            Log.write(getThis(), e);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_signature;
    }

    @Override
    public void onDestroy(){
        // Null checks allow onDestroy to run before onCreate has assigned the pads. Clearing here
        // drops any strokes not yet accepted once the screen is closed.
        if (vehicleCanvasView!=null) {
            vehicleCanvasView.clear();
        }
        if (clientCanvasView!=null) {
            clientCanvasView.clear();
        }

        if (destineCanvasView!=null) {
            destineCanvasView.clear();
        }
        super.onDestroy();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A change of vehicle type erases the sketch; the spinner's first report, of the stored
        // type, keeps it. Positions above 2 keep the previous background.
        if (position != vehicleType)
            vehicleCanvasView.clear();
        vehicleType = position;
        if (position == 0){
            vehicleCanvasView.setBackgroundResource(R.drawable.rounded_border_tourism);
        }
        else if (position == 1){
            vehicleCanvasView.setBackgroundResource(R.drawable.rounded_border_motorbike);
        }
        else if (position == 2){
            vehicleCanvasView.setBackgroundResource(R.drawable.rounded_border_van);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
