/*
 * Shows the OBD errors held by the business object in two tabs, one for errors read before an
 * erase and one for errors read after it, and fills a PID list. A description containing ';' is
 * split into fields: the first is displayed, and the third and fourth set the repair and in-situ
 * flags that choose a guidance message. Each error tab keeps two parallel lists, errores/errores2
 * with the full "code;description" strings and datas/datas2 with the rows. A click position
 * therefore indexes both, and the selected string is stored on Global.instance.error before
 * ErrorActivity opens.
 */
package com.evnevel.activities;

import static com.evnevel.Global.business;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.ui.MultiLineListviewItem2;
import com.evnevel.activities.ui.MultiLineListviewItem3;
import com.evnevel.activities.ui.MultilineArrayAdapter2;
import com.evnevel.activities.ui.MultilineArrayAdapter3;
import com.evnevel.business.COBDError;
import com.evnevel.business.CPID;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class ShowSavedErrorsActivity extends EfiActivity implements AdapterView.OnItemClickListener {

	/**
	 * Rows for errors read before the erase, in the same order as errores.
	 */
	ArrayList<MultiLineListviewItem3> datas = new ArrayList<MultiLineListviewItem3>();
	MultilineArrayAdapter3 lwAdapter;
	ListView lwDatas = null;

	/**
	 * Rows for errors read after the erase, in the same order as errores2.
	 */
	ArrayList<MultiLineListviewItem3> datas2 = new ArrayList<MultiLineListviewItem3>();
	MultilineArrayAdapter3 lwAdapter2;
	ListView lwDatas2 = null;

	/**
	 * PID rows: the description, then the value and units joined by a space.
	 */
	ArrayList<MultiLineListviewItem2> datas3 = new ArrayList<MultiLineListviewItem2>();
	MultilineArrayAdapter2 lwAdapter3;
	ListView lwDatas3 = null;
	
	ArrayList<MultiLineListviewItem2> datas4 = new ArrayList<MultiLineListviewItem2>();
	MultilineArrayAdapter2 lwAdapter4;
	ListView lwDatas4 = null;
	
	
	/**
	 * Full "code;description" strings; position i matches row i in datas.
	 */
	List<String> errores = new ArrayList<String>();
	List<String> errores2 = new ArrayList<String>();
	
	/**
	 * Starts false and becomes true at the first pre-erase structured error whose third field is
	 * "1", then stays true.
	 */
	boolean repair = false;
	/**
	 * Starts true and stays true only while every pre-erase structured error has "1" as its fourth
	 * field; the first other value fixes it at false.
	 */
	boolean insitu = true;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost host = (TabHost) findViewById(R.id.tabhostErrores);
		host.setup();

		// Tab 1 - Errors
		TabHost.TabSpec spec = host.newTabSpec("Tab 1");
		spec.setIndicator(getString(R.string.dallevan_tab1));
		spec.setContent(R.id.tabErrors1);
		host.addTab(spec);

		// Tab 2 - Errors
		spec = host.newTabSpec("Tab 2");
		spec.setIndicator(getString(R.string.dallevan_tab2));
		spec.setContent(R.id.tabErrors2);
		host.addTab(spec);

		// Tab 3 - PIDs (not added to the host)
		spec = host.newTabSpec("Tab 3");
		spec.setIndicator(getString(R.string.dallevan_tab3));
		spec.setContent(R.id.tabPIDs);

		// Tab 4 - FreezeFrames (not added to the host)
		spec = host.newTabSpec("Tab 4");
		spec.setIndicator(getString(R.string.dallevan_tab4));
		spec.setContent(R.id.tabFreezeFrame);

		host.setCurrentTab(0);

		// The early returns leave all lists empty and no adapters set.
		if (business() == null) {
			return;
		}

		if (business().currentService == null) {
			return;
		}

		try{

			List<COBDError> errors = business().errors;
			List<CPID> pids = business().pids;

			for (COBDError obdError : errors) {
				// A description without ';' is shown whole and does not affect the repair or
				// in-situ flags.
				if (!obdError.description.contains(";")){
					if (!obdError.afterErase){
						errores.add(obdError.code + ";"+ obdError.description);
						datas.add(new MultiLineListviewItem3(obdError.code, obdError.description, obdError.fixed));
					}else{
						errores2.add(obdError.code + ";"+ obdError.description);
						datas2.add(new MultiLineListviewItem3(obdError.code, obdError.description, obdError.fixed));
					}
				}else{
					if (!obdError.afterErase){
						if (!repair){
							// Fields 2 and 3 require at least four ';' fields. Fewer throws, and
							// the outer catch then skips the remaining errors and all list setup.
							// Example: "A;x;1;0" then "B;y;0;1" gives repair true and in-situ
							// false.
							repair = ("1".equals(obdError.description.split(";")[2]) ? true : false);	
						}
						if (insitu){
							insitu = ("1".equals(obdError.description.split(";")[3]) ? true : false);
						}
						errores.add(obdError.code + ";"+ obdError.description);
						datas.add(new MultiLineListviewItem3(obdError.code, obdError.description.split(";")[0], obdError.fixed));
						
					}else{
						errores2.add(obdError.code + ";"+ obdError.description);
						datas2.add(new MultiLineListviewItem3(obdError.code, obdError.description.split(";")[0], obdError.fixed));
					}
				}
			}
			
			// Control de información sobre la reparación y marcha.
			String infoControl="";
			TextView tvComunicaErr = (TextView) findViewById(R.id.lblContinuar);
			
				// A message is chosen only when there are pre-erase errors and the first one is
				// not the no-errors marker. With the marker the label is shown with its current
				// text, and with no errors it is hidden and cleared.
				if (errores.size()> 0){
					if (!errores.get(0).contains("NO SE ENCONTRARON ERRORES")){	
						if (repair && insitu ){
							infoControl ="La avería requiere reparación para poder continuar la marcha del vehículo y es posible la reparación in-situ.";
						}else if (repair && !insitu) {
							infoControl ="La avería requiere reparación para poder continuar la marcha del vehículo pero NO es posible la reparación in-situ. Traslade el vehículo al taller más cercano.";
						}else if (!repair && insitu) {
							infoControl ="La avería NO requiere reparación para poder continuar la marcha del vehículo pero es posible su reparación in-situ.";
						}else if (!repair && !insitu) {
							infoControl ="La avería NO requiere reparación para poder continuar la marcha del vehículo y NO es posible su reparación in-situ. Puede continuar el viaje pero se recomienda acudir al taller lo antes posible.";
						}
						tvComunicaErr.setVisibility(View.VISIBLE);
						tvComunicaErr.setText(infoControl);
					}else{
						tvComunicaErr.setVisibility(View.VISIBLE);
					}
				}else{
					tvComunicaErr.setVisibility(View.INVISIBLE);
					tvComunicaErr.setText("");
				}
			
			for (CPID pid : pids)
				datas3.add(new MultiLineListviewItem2(pid.description, pid.value
						+ " " + pid.units));
			
			lwDatas = (ListView) findViewById(R.id.lwShowDatas);
			lwAdapter = new MultilineArrayAdapter3(this,
					R.layout.listviewrow3, datas);	
			lwDatas.setAdapter(lwAdapter);
			// The tags tell the shared onItemClick which error list a click came from.
			lwDatas.setTag("1");
			lwDatas.setOnItemClickListener(this);
			
			lwDatas2 = (ListView) findViewById(R.id.lwShowDatas2);
			lwAdapter2 = new MultilineArrayAdapter3(this,
					R.layout.listviewrow3, datas2);	
			lwDatas2.setAdapter(lwAdapter2);
			lwDatas2.setTag("2");
			lwDatas2.setOnItemClickListener(this);

			lwDatas3 = (ListView) findViewById(R.id.lwShowDatas3);
			lwAdapter3 = new MultilineArrayAdapter2(this, R.layout.listviewrow2,
					datas3);
			lwDatas3.setAdapter(lwAdapter3);

			// Freeze Frames ListView
			lwDatas4 = (ListView) findViewById(R.id.lwShowDatas4);
			// Bound to datas4, which nothing in this screen fills.
			lwAdapter4 = new MultilineArrayAdapter2(this, R.layout.listviewrow2,
					datas4);
			lwDatas4.setAdapter(lwAdapter4);
		
		}catch (Exception ex){
			Log.write(getThis(),ex.toString());
		}

	}

	

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_show_saved_errors;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String selectedError;

		String idLwInstancia = parent.getTag().toString(); 
		int iLwInstancia = (idLwInstancia == "1" ? 1 : 2);
		
		if (iLwInstancia == 1)
			selectedError = errores.get(position);
		else
			selectedError = errores2.get(position);

		// The full "code;description" string, not just the row text, is stored for the next
		// screen.
		Global.instance.error = selectedError;
		startActivity(new Intent(this, ErrorActivity.class));

	}
}
