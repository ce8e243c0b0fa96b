/*
 * Shows the services held by Global.business() as a list, either the ones still in progress or
 * only the finalized ones, narrowed by a search box. Every refresh goes through updateServiceList.
 * It rebuilds serviceList in place and notifies the adapter that wraps that same list, so the
 * adapter, the ListView and the deletion loop all index one shared list. The two mode handlers
 * switch the mode flag and the button visibility together. The search box uses its placeholder
 * text as a marker meaning no filter. Deletion goes through a range dialog and then a confirmation
 * dialog before finalized services, and optionally their pictures, are removed.
 */
package com.evnevel.activities.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class ServiceListActivity extends EfiActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Placeholder written into the search box; text equal to it is treated as no search, so the
	 * clear link, the focus handler and the text watchers all compare against this exact string.
	 */
	private static final String TXT_BUSCAR_SERVICIO = "Buscar servicio...";
	
	private Button btnCrear;
	private Button btnAuxServices;
	private Button btnFinalizados;
	private Button btnEnEjecucion;
	private Button btnBorrar;
	private TextView emptyListTextView;
	
	private LinearLayout linearLayoutButtons1;
	private LinearLayout buscarServicioLayout;
	private TextView limpiarBusquedaTextView;
	private EditText buscarEditText;
	
	private ServiceListAdapter serviceAdapter;
	private List<CService> serviceList;
	private ListView listViewServices = null;

	/**
	 * False lists services that are not finalized, canceled or rejected; true lists only finalized
	 * ones. Changed only by the two mode click handlers.
	 */
	private boolean seeFinalized = false;
	/**
	 * Whether deletion also removes pictures; reset to true each time the confirmation opens,
	 * matching the pre-checked box, then updated by the checkbox listener.
	 */
	private boolean borrarPictures;

	private int idServicio = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
		
			Log.write(this, "Se muestra la ventana de servicios");
			
			// Without a business object nothing can be listed, so the activity closes before any
			// view is wired.
			if(Global.business() == null) {
				finish();
				return;
			}
			// Order matters: configButtons and configBusqueda assign the views that showEmptyLabel
			// touches, and configListView loads the list at once, so it must run last.
			configButtons();
			configBusqueda();
			configListView();
			
		} catch(Exception e) {
			Log.write(this, e);
		}
	}

	private void configListView() {
		
		serviceList = new ArrayList<CService>();
		// The adapter holds this same list instance, so loadServiceList must clear and refill it
		// rather than assign a new list.
		serviceAdapter = new ServiceListAdapter(this, serviceList);
		
		listViewServices = (ListView) findViewById(R.id.lwServices);
		
		loadServiceList();

		listViewServices.setAdapter(serviceAdapter);
		listViewServices.setOnItemClickListener(this);
	}
	
	private void loadServiceList() {
		loadServiceList(null);
	}
	
	private void loadServiceList(String filtro) {
		serviceList.clear();
		
		//Generamos una lista de orden descendiente
		TreeSet<Integer> set = new TreeSet<Integer>(Global.business().getServices().keySet());
		// Walking the keys in descending order shows the highest service id first; ids 3, 10 and 7
		// come out as 10, 7, 3.
		set = (TreeSet<Integer>) set.descendingSet();
		
		Iterator<Integer> it = set.iterator();
		while (it.hasNext()) {
			CService serv = Global.business().getServices().get(it.next());
			
			// The search filter runs before the mode check, so a search never brings in services
			// that the current mode hides.
			if (!validateFilter(serv, filtro)) continue;
			
			//Servicios en ejecucion:
			if(!seeFinalized && (serv.state != ServiceState.finalized.getValue() && serv.state != ServiceState.canceled.getValue() && serv.state != ServiceState.rejected.getValue())) {
				serviceList.add(serv);
			} else if (seeFinalized && serv.state == ServiceState.finalized.getValue()) {//Servicios finalizados:
				serviceList.add(serv);
			}
		}
		
		showEmptyLabel();
	}
	
	private void showEmptyLabel() {
		try {
			if (serviceList.isEmpty()) {
				emptyListTextView.setVisibility(View.VISIBLE);
				listViewServices.setVisibility(View.GONE);
				// With no results the search bar is hidden too, unless the clear link is showing;
				// in that case an active search caused the empty result, and the bar stays so the
				// user can clear it.
				if (limpiarBusquedaTextView.getVisibility() != View.VISIBLE)
					buscarServicioLayout.setVisibility(View.GONE);
			} else {
				emptyListTextView.setVisibility(View.GONE);
				listViewServices.setVisibility(View.VISIBLE);
				buscarServicioLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.write(this, e);
		}
	}

	private void configButtons() {
		//layouts
		linearLayoutButtons1 = (LinearLayout) findViewById(R.id.linearLayoutButtons1);
		emptyListTextView = (TextView) findViewById(R.id.emptyListTextView);
		buscarServicioLayout = (LinearLayout) findViewById(R.id.buscarServicioLayout);
		//botones
		btnFinalizados = (Button) findViewById(R.id.btnFinalizados);
		btnEnEjecucion = (Button) findViewById(R.id.btnEnEjecucion);
		btnAuxServices = (Button) findViewById(R.id.btnAuxServices);
		btnBorrar = (Button) findViewById(R.id.btnBorrar);
		btnCrear = (Button) findViewById(R.id.btnCrear);
		
		// The auxiliary services button is shown only when getGuard() is true; the focus and clear
		// handlers repeat this check whenever they restore the buttons.
		if (Global.business().getGuard())
			btnAuxServices.setVisibility(View.VISIBLE);
		else btnAuxServices.setVisibility(View.GONE);
		
	}
	
	/* 
	 * Configuracion del control de busqueda.
	 */
	private void configBusqueda() {
		
		buscarEditText = (EditText) findViewById(R.id.buscarEditText);
		limpiarBusquedaTextView = (TextView) findViewById(R.id.limpiarBusquedaTextView);
		limpiarBusquedaTextView.setPaintFlags(limpiarBusquedaTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		limpiarBusquedaTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Setting the placeholder fires onTextChanged, which hides the link and skips
				// filtering because the text equals the placeholder; the explicit
				// updateServiceList below then reloads without a filter.
				buscarEditText.setText(TXT_BUSCAR_SERVICIO);
				buscarEditText.clearFocus();
				limpiarBusquedaTextView.setVisibility(View.GONE);
				linearLayoutButtons1.setVisibility(View.VISIBLE);
				if (Global.business().getGuard())
					btnAuxServices.setVisibility(View.VISIBLE);
				updateServiceList();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		});
		
		buscarEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasfocus) {
				// While the box has focus the mode and action buttons are hidden; they come back
				// when focus leaves, with the auxiliary button again gated by getGuard().
				if(hasfocus){
					linearLayoutButtons1.setVisibility(View.GONE);
					btnAuxServices.setVisibility(View.GONE);
				} else {
					linearLayoutButtons1.setVisibility(View.VISIBLE);
					if (Global.business().getGuard())
						btnAuxServices.setVisibility(View.VISIBLE);
				}
				// Emptying the placeholder on focus fires onTextChanged with "", which filters by
				// the empty string and so still lists every service of the current mode.
				if (buscarEditText.getText().toString().equals(TXT_BUSCAR_SERVICIO) && hasfocus)
					buscarEditText.setText("");
			}
		});
		
		buscarEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				// The clear link appears only for real search text: "ab" shows it, while "" or the
				// placeholder hide it.
				if (!buscarEditText.getText().toString().isEmpty() && !buscarEditText.getText().toString().equals(TXT_BUSCAR_SERVICIO))
					limpiarBusquedaTextView.setVisibility(View.VISIBLE);
				else limpiarBusquedaTextView.setVisibility(View.GONE);
				
				filterServiceList();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {							
			}
		});
	}
	
	private void filterServiceList() {
		String filtro = buscarEditText.getText().toString();
		// Placeholder text means no user input, so the list is left as it is instead of searching
		// for the placeholder words.
		if (!filtro.equals(TXT_BUSCAR_SERVICIO))
			updateServiceList(filtro);
	}

	public void updateServiceList() {
		updateServiceList(null);
	}
	
	private void updateServiceList(String filtro) {
		loadServiceList(filtro);
		serviceAdapter.notifyDataSetChanged();
	}

	public void onClickCrear(View view) {
		startActivity(new Intent(this, ServiceNewActivity.class));
	}

	public void onClickAuxServices(View view) {
		startActivity(new Intent(this, ServicesExecutionActivity.class));
	}

	public void onClickBorrar(View view) {
		// Nothing is listed to delete, so no dialog opens.
		if (listViewServices.getCount() == 0)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_option));
		final CharSequence[] items = { "Todos", getString(R.string.before_30_days),
				getString(R.string.before_7_days),
				getString(R.string.cancel) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Index 3 is the cancel entry; indexes 0, 1 and 2 are passed on as the range flag
				// for deletion.
				if (which < 3)
					mostrarConfirmacionEliminarServiciosYFotos(which);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void mostrarConfirmacionEliminarServiciosYFotos(int itemFlag) {
		
		borrarPictures = true;
		int idLabelConfirmacion = R.string.eliminar_servicios_todos_confirmacion_alert;
		if (itemFlag == 1)
			idLabelConfirmacion = R.string.eliminar_servicios_30dias_confirmacion_alert;
		else if (itemFlag == 2)
			idLabelConfirmacion = R.string.eliminar_servicios_7dias_confirmacion_alert;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(idLabelConfirmacion)
	           .setCancelable(false)
	           .setMultiChoiceItems(new String[] {"Eliminar fotos asociadas"}, new boolean[]  {true}, new DialogInterface.OnMultiChoiceClickListener() {  
	        	   public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
	        		   borrarPictures = isChecked;
	        	   }
	           })
	           .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   try {
		            	   // Flag 0 deletes every listed finalized service, 1 those finalized more
		            	   // than 30 days ago, 2 more than 7 days ago. The list is reloaded
		            	   // afterwards so deleted rows disappear; any exception is only logged.
		            	   if (itemFlag == 0)
		            		   eliminarTodos();
		            	   else if (itemFlag == 1)
		            		   eliminar30dias();
		            	   else if (itemFlag == 2)
		            		   eliminar7dias();
		            	   
		            	   updateServiceList();
		            	   
		            	   dialog.dismiss();
	            	   } catch (Exception e) {
	            		   Log.write(getThis(), "ERROR ELIMINANDO SERVICIOS: " + e.toString());
	            	   }
	               }
	           })
	           .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.dismiss();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	private void eliminar7dias() throws Exception {
		eliminarServicios(7);
	}

	private void eliminar30dias() throws Exception {
		eliminarServicios(30);
	}

	private void eliminarTodos() throws Exception {
		eliminarServicios(-1);
	}

	private void eliminarServicios(int diasAtras) throws Exception {

		// Cutoff is now minus diasAtras days, so 7 on the 20th gives the 13th. With -1 it lands a
		// day ahead but is never read, since the date test runs only for positive values.
		Calendar dt = Calendar.getInstance();
		dt.add(Calendar.DATE, -diasAtras);

		// Rows of the ListView are serviceList itself, so row i and serviceList.get(i) are the
		// same service. The list is not reloaded inside the loop, so the indexes stay stable while
		// services are removed from the business store.
		for (int i = 0; i < listViewServices.getCount(); i++) {

			boolean delete = true;
			if(diasAtras > 0) {
				Date dateTimeFinalized = EfiDate.ToDateTime((((CService) listViewServices.getItemAtPosition(i)).dateTimeFinalized)); 
				// Only services finalized strictly before the cutoff qualify; a service finalized
				// exactly at the cutoff is kept.
				delete = dateTimeFinalized.compareTo(dt.getTime()) < 0; 
			}

			// Only finalized services are deleted, whatever the range, so rows in other states are
			// never removed here.
			if (serviceList.get(i).state == ServiceState.finalized.getValue() && delete) {
				idServicio = serviceList.get(i).id;
				Global.business().deleteService(idServicio);
				if (borrarPictures)
					Global.business().deletePictures(this, idServicio);
			}
		}
	}

	public void onClickEnEjecucion(View arg0) {
		// The in-progress mode hides delete and shows create; the finalized mode below does the
		// opposite. Each mode hides its own button and shows the button for the other mode.
		seeFinalized = false;
		btnBorrar.setVisibility(View.GONE);
		btnCrear.setVisibility(View.VISIBLE);
		btnFinalizados.setVisibility(View.VISIBLE);
		btnEnEjecucion.setVisibility(View.GONE);

		updateServiceList();
	}

	public void onClickFinalizados(View arg0) {
		seeFinalized = true;

		btnBorrar.setVisibility(View.VISIBLE);
		btnCrear.setVisibility(View.GONE);
		btnFinalizados.setVisibility(View.GONE);
		btnEnEjecucion.setVisibility(View.VISIBLE);

		updateServiceList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {

		// The chosen service is stored in the shared currentService before navigating; a state
		// equal to ServiceState.stimate opens AutomaticServiceActivity, and any other state opens
		// ServiceActivity.
		Global.business().currentService = serviceList.get(position);
		
		if (serviceList.get(position).state == ServiceState.stimate.getValue()){
			startActivity(new Intent(this, AutomaticServiceActivity.class));
		}
		else
			startActivity(new Intent(this, ServiceActivity.class));
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_service_list;
	}

	private boolean validateFilter(CService serv, String filter) {
		// Null means no search and accepts everything; an empty filter also accepts everything,
		// because every string contains "".
		if(filter == null) {
			return true;
		}
		
		String lowerFilter = filter != null? filter.toLowerCase() : "";
		String id = "" + serv.id;
		String number = serv.number != null? serv.number.toLowerCase() : "";
		String vehiclePlate = serv.vehiclePlate != null? serv.vehiclePlate.toLowerCase() : "";
		
		// Case-insensitive substring match on id, number or plate: filter "12" matches id 4120 or
		// plate "ab12cd".
		return id.contains(lowerFilter) || number.contains(lowerFilter) || vehiclePlate.contains(lowerFilter);
	}
	
	@Override
	public void onResume () {
		super.onResume ();
		
		// Reloads on every return to the foreground, always without a filter, so the list shows
		// all current services of the mode even if the search box still holds text.
		updateServiceList();
	}
	
}
