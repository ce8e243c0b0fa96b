/*
 * Lets the user hand the current service over to another tow-truck terminal. onCreate and the
 * update button start TaskUpdateList, which downloads the trucks through the business layer. It
 * then rebuilds listTrucks and the ListView on the UI thread from the local gruas table. Tapping a
 * row stores that truck's idDevice in toDevice. Accept runs TaskResendService, which calls the
 * reassignment web service in the background and reads the returned code in onPostExecute. On
 * success the service is deleted locally, removed from the shown set and cleared as current, and
 * closing the message sets ServiceStatusActivity.serviceResended and finishes the screen.
 */
package com.evnevel.activities.services;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ui.MultiLineListviewItem;
import com.evnevel.activities.ui.MultilineArrayAdapter;
import com.evnevel.business.CTowTruck;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Actividad: ResendServiceActivity / "reenviar servicio" Significado: reenviar un
 * servicio a otro terminal de la central Funcionalidad: Muestra la lista de los
 * terminales de la central y permite seleccionar uno para hacer el
 * reenvio
 */
public class ResendServiceActivity extends EfiActivity implements AdapterView.OnItemClickListener {
	/**
	 * Keys are row positions 0, 1, 2 in selectAll order. This lets onItemClick look up the tapped
	 * truck directly by its position.
	 */
	private Map<Integer, CTowTruck> listTrucks = new HashMap<Integer, CTowTruck>();
	private ListView lwTrucks;
	/**
	 * Indexed by the truck's numeric status. For example, status "2" shows the not_located text,
	 * and "0" shows "offline".
	 */
	private String[] states = {};
	/**
	 * Stays empty until a row is tapped, and whatever it holds is what accept sends.
	 */
	private String toDevice = "";
	private ProgressDialog pd = null;
	/**
	 * Written on the background thread by resendService and read in onPostExecute.
	 */
	private String ret = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try { 
			this.states = new String[] { "offline",
					getString(R.string.free),
					getString(R.string.not_located),
					getString(R.string.located) };

			// The dialog is shown before the update task starts, and is dismissed by the task or in
			// onDestroy, whichever comes first.
			pd = ProgressDialog.show(this, getString(R.string.processing),
					getString(R.string.descargando_gruas), true, false);

			// Actualizamos la lista de gruas

			new TaskUpdateList().execute();
		} catch (Exception e) {
			Log.write(this.getThis(), e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(pd!=null && pd.isShowing())
			pd.dismiss();
	}
	
	/**
	 * Runs showTrucks off the UI thread so the download does not block it. The list itself is
	 * built in the posted Runnable.
	 */
	private class TaskUpdateList extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			try {
				// Actualizamos la lista de gruas
				showTrucks();
			} catch (Exception e) {
				Log.write(getThis(), e);
			}
			
			if(pd!=null && pd.isShowing())
				pd.dismiss();
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * The rows come from the local database table, not from a value returned by the download.
	 */
	public void showTrucks() throws Exception {

		Global.business().downloadTowTruks(ResendServiceActivity.this);

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					listTrucks.clear();
					
					ArrayList<MultiLineListviewItem> listTrucksItems = new ArrayList<MultiLineListviewItem>();
					int i = 0;
					try {
						List<CTowTruck> list = Global.business().localDB.gruas.selectAll();
						Iterator<CTowTruck> iterator = list.iterator();
						while (iterator.hasNext()){
							CTowTruck t = iterator.next();
							listTrucks.put(i, t);

							String line1 = getString(R.string.code) + " "
									+ t.number + " "
									+ getString(R.string.status) + " "
									+ states[Integer.parseInt(t.status)];
							String line2 = getString(R.string.driver) + " "
									+ t.nick + " " + getString(R.string.plate)
									+ " " + t.plate;

							listTrucksItems.add(new MultiLineListviewItem(line1,
									line2));
							++i;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A new adapter replaces the old one on each update, so rows never pile up
					// across refreshes.
					lwTrucks = (ListView) findViewById(R.id.lwDirecciones);
					final MultilineArrayAdapter adapter = new MultilineArrayAdapter(
							ResendServiceActivity.this,
							R.layout.listviewrow, listTrucksItems);
					lwTrucks.setAdapter(adapter);
					lwTrucks.setOnItemClickListener(ResendServiceActivity.this);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onAcceptClick(View view) {
		new TaskResendService().execute();
	}

	/*
	 * The real function to resend the service from the old truck to the new one
	 */
	private void resendService() {
		if (Global.business() == null)
			return;
		if (Global.business().currentService == null)
			return;
		// Reset before the call, so an exception leaves "" and the generic error is shown.
		ret = "";
		try {
			ret = Global.ws().reasignService(Global.business().getNrotel(),
					Global.business().currentService.id, toDevice);
		} catch (Exception e) {
			Log.write(getThis(), e);
		}
	}

	public void onUpdateClick(View v) {
		try {
			// Actualizamos la lista de gruas
			new TaskUpdateList().execute();
		} catch (Exception e) {
			Log.write(getThis(), e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position matches the key used when listTrucks was filled, as long as the list has
		// not been rebuilt since it was shown.
		toDevice = listTrucks.get(position).idDevice;
		view.setPressed(true);
	}
	
	private class TaskResendService extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			resendService();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			try {
					if (Global.business() == null) return;
					if (Global.business().currentService == null) return;
					// "E4" and "E5" each have their own message and "" gets the generic one. Any
					// other reply counts as a successful resend.
					if (ret.equals("E4"))
		    			Utils.showMessage(ResendServiceActivity.this, getString(R.string.error_resend_service_off), "EvneVel");
		    		else if (ret.equals("E5"))
		    			Utils.showMessage(ResendServiceActivity.this, getString(R.string.error_resend_service_no), "EvneVel");
		    		else if(ret.equals("")){
						// No se pudo reenviar el servicio.
		    			Utils.showMessage(ResendServiceActivity.this, getString(R.string.error_resend_service), "EvneVel");
		    		} else {
		    			try {
							// Lo borro de la agenda porque se ha reenviado a otro movil.
		    				Log.write(ResendServiceActivity.this.getThis(), "Borramos el servicio " + Global.business().currentService.id + " por reenviarse a otro terminal.");
							// The delete has its own try, so a failed delete still clears the
							// current service and shows success.
							Global.business().deleteService(Global.business().currentService.id);
							} catch (Exception e) {
								Log.write(getThis(), e);
							}
		    				// The int id is boxed as Long because an Integer never equals a Long
		    				// element, so contains and remove would otherwise miss it.
		    				if(Global.instance.servicesShowed.contains((long) Global.business().currentService.id))
		    					Global.instance.servicesShowed.remove(Long.valueOf(Global.business().currentService.id));
		    				// Cleared before the message is shown, so the current service is
		    				// already null when the flag is set on close.
		    				Global.business().currentService = null;
							DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ServiceStatusActivity.serviceResended = true;
									ResendServiceActivity.this.finish();
								}
							};
						    Utils.showMessage(ResendServiceActivity.this, "Servicio reenviado correctamente", "EvneVel", l);
		    		}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_resend_service;
	}
}
