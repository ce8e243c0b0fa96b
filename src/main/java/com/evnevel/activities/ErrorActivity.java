/*
 * Shows a fault report read from Global.instance.error, a semicolon-separated string whose first
 * five fields are code, description, cause, a repair-needed flag and an on-site-repair flag. The
 * two flags select one of four Spanish messages about whether the vehicle can go on. Requires the
 * service to be running and the error string to hold at least five fields.
 */
package com.evnevel.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevel.Global;

import evnevel.com.R;

public class ErrorActivity extends EfiActivity {

    private String codigo = "" ;
    private String descripcion = "" ;
    private String causa = "" ;
    private boolean reparar= false ;
    private boolean insitu = false ;
    private String continuar = "" ;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        EditText txtCodigo = (EditText) findViewById(R.id.txtCodigo) ;
        EditText txtDescripcion = (EditText) findViewById(R.id.txtDescripcion) ;
        EditText txtCausa = (EditText) findViewById(R.id.txtCausa) ;
        TextView lblContinuar = (TextView) findViewById(R.id.lblContinuar) ;

        // Example: "E12;Desc;Causa;1;0" gives codigo "E12", reparar true and insitu false, which
        // selects the second message below.
        codigo = Global.instance.error.split(";")[0] ;
        descripcion = Global.instance.error.split(";")[1] ;
        causa = Global.instance.error.split(";")[2] ;
        // Only the exact text "1" counts as true; "true", " 1" or an empty field all give false.
        reparar = "1".equals(Global.instance.error.split(";")[3]) ;
        insitu = "1".equals(Global.instance.error.split(";")[4]) ;
        txtCodigo.setText(codigo);
        txtDescripcion.setText(descripcion);
        txtCausa.setText(causa);

        // The four branches cover every combination of the two flags, so continuar is always set
        // before it is shown.
        if(reparar== true && insitu == true)
        {
            continuar = "La avería requiere reparación para poder continuar la marcha del vehículo y es posible la reparación in-situ.";
        }
        else if(reparar== true && insitu == false)
        {
            continuar = "La avería requiere reparación para poder continuar la marcha del vehículo pero NO es posible la reparación in-situ. Traslade el vehículo al taller más cercano.";
        }
        else if(reparar== false && insitu == true)
        {
            continuar = "La avería NO requiere reparación para poder continuar la marcha del vehículo pero es posible su reparación in-situ.";
        }
        else if(reparar== false && insitu == false)
        {
            continuar = "La avería NO requiere reparación para poder continuar la marcha del vehículo y NO es posible su reparación in-situ. Puede continuar el viaje pero se recomienda acudir al taller lo antes posible.";
        }
        lblContinuar.setText(continuar);



    }

    @Override
    protected int getLayoutResource() {
        return R.layout.error;
    }
}
