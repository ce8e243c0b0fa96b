/*
 * Base for AXA screens that request a kilometre figure. Subclasses implement requestKm and share
 * public fields for a locality label, a km input, a progress dialog and a dialog listener.
 */
package com.evnevel.activities.services.axa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevel.activities.EfiActivity;

public abstract class AxaRequestActivity extends EfiActivity {

    public TextView localidadTextView;
    public ProgressDialog progressDialog;
    public EditText numKmTextView;
    public DialogInterface.OnClickListener clickListener;

    public abstract void requestKm();


    /**
     * Each call creates and shows a new dialog and overwrites the field, so only the latest one
     * stays reachable for dismissal.
     */
    public void showProgressDialog(String txt){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(txt);
        progressDialog.show();
    }




}
