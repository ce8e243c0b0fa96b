/*
 * Shows one of two notice panels depending on the business of the current service, hiding the
 * other one, and closes itself when the user goes back.
 */
package com.evnevel.activities.services;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

public class AvisoLDAActivity extends EfiActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout llServicioCicar = (LinearLayout)findViewById(R.id.linearLayoutServicioAutomatico);
	
		LinearLayout llServicioAMco = (LinearLayout)findViewById(R.id.linearLayoutRecordGo);
		
		// The comparison is exact and case-sensitive, so "Record Go" or any other value shows the
		// automatic-service panel.
		if (Global.business().currentService.business.equals("RECORD GO")){
			llServicioCicar.setVisibility(View.GONE);
			llServicioAMco.setVisibility(View.VISIBLE);
		} else {
			llServicioCicar.setVisibility(View.VISIBLE);
			llServicioAMco.setVisibility(View.GONE);
		}
	}

	protected int getLayoutResource() {
		return R.layout.activity_aviso_lda;
	}
	
	protected void onClickReturn() {
		finish();
	}

}
