/*
 * Screen where a collaborator answers an automatically assigned service: it shows the service in a
 * web view and lets the user enter estimated minutes and accept, reject with a reason, or delete
 * it. The service comes from Global.business().currentService, read in onCreate and again in
 * onResume, and is serialized with Gson into an HTML asset template together with its base.
 * Accepting and rejecting run as AsyncTasks that call the business layer and, on success, clear
 * currentService and close the screen. When the service has a maximum response time, a one-second
 * Timer shows a countdown and sets fueraDeTiempo, which onClickAccept reads and which can trigger
 * an automatic rejection or turn the reject button into a delete button. The reject-reason spinner
 * is filled per company, in one case from the server.
 */
package com.evnevel.activities.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CBase;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.CompanyUtils;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;
import com.google.gson.Gson;

import evnevel.com.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Depends on EfiActivity for getThis, getProgressDialog and the layout hook; the handlers read
 * either the service field or Global.business().currentService, which onCreate and onResume copy
 * into that field.
 */
public class AutomaticServiceActivity extends EfiActivity 
{
	/**
	 * Snapshot of Global.business().currentService, refreshed in onResume; the tasks keep using it
	 * after currentService has been set to null.
	 */
	private CService service;
	/**
	 * Server reason entries after splitting on the outer separator in CargarMotivosRechazoAxaTask.
	 */
	private String[] motivosArr;
	
	/**
	 * Adapter for the reject-reason spinner; created in setRejectMotiveSpinner and, for one
	 * company, filled later by CargarMotivosRechazoAxaTask, which is started only after the
	 * adapter exists.
	 */
	private ArrayAdapter<String> spinnerAdapter;
	
	/**
	 * Set to false after the automatic rejection on expiry, so the timer, which fires every
	 * second, sends that rejection and shows its dialog once.
	 */
	boolean showMessage = true;
	
	private TextView textViewCuentaAtras;
	private TextView textViewCuentaAtrasLabel;
	
	/**
	 * Base shown in the web view; starts as an empty CBase and is replaced in showInformation only
	 * when the service's base id is known to the business layer.
	 */
	private CBase base;
	
	// Ids de las bases del dispositivo
	private List<Integer> ids_bases = new ArrayList<Integer>();
	
	/**
	 * Written by the countdown tick on the UI thread and read by onClickAccept; stays false when
	 * no countdown runs.
	 */
	private boolean fueraDeTiempo;
	
	// La cuenta atrás, que se cancela al destruir la actividad
	private Timer timerCuentaAtras;
	
	/**
	 * Order matters: the countdown views are looked up before showInformation, which may start the
	 * timer that writes to them, and the service is read before it, because showInformation
	 * finishes the screen when the service is null. The return below then keeps the battery notice
	 * and base spinner away from a null service.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        textViewCuentaAtrasLabel = findViewById(R.id.textViewCuentaAtrasLabel);
    	textViewCuentaAtras = findViewById(R.id.textViewCuentaAtras);
    	
    	this.checkServiceTitle();
    	
    	// Default base for the web view until showInformation finds the service's own base.
    	base = new CBase();
    	
        service = Global.business().currentService;

        showInformation(true);
        
        if (service == null) return;
        
        comprobarLayoutVentaBateria();
        
        // A failure filling the base spinner is only logged; the screen stays open without a base
        // list.
        try
        {
        	this.showBases();
        }
        catch (Exception ex)
        {
        	Log.write(getThis(), "Error mostrando bases: " + ex);
        }
    }
   
    /**
     * Re-reads the current service each time the screen returns, hides the rejection controls when
     * either the business or the company field equals one fixed value, and silences the service
     * alarm when that preference is on.
     */
    @Override
    public void onResume() 
    {
    	super.onResume();
    	
    	service = Global.business().currentService;
    	
    	if (service == null) return;
        
        if (service.business.equals("RACC") || service.company.equals("RACC"))
        {
        	((Button) findViewById(R.id.btnReject)).setVisibility(android.view.View.GONE);
        	((Spinner) findViewById(R.id.spinnerRejectMotives)).setVisibility(android.view.View.GONE);
        	((TextView) findViewById(R.id.lblMotiveReject)).setVisibility(android.view.View.GONE);
        }
        
        // Silencing runs on every resume, not only the first one.
        if (Global.business() != null && Global.instance.preferences.isServiceAlarmActive())
        	Global.business().silenciarServicio(this, service);
    }
    
    /**
     * The timer must be cancelled here: its task posts work to the UI thread every second and
     * would keep touching this screen's views after it is gone.
     */
    @Override
    public void onDestroy()
    {
    	if (timerCuentaAtras != null)
    		timerCuentaAtras.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * Shows the battery-sale notice only when the service's battery field equals the constant from
     * VentaBateriaActivity, and the extra notice block only for three client types.
     */
    private void comprobarLayoutVentaBateria()
    {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutAvisoVentaBateria);
    	// Reads currentService again rather than the field; onCreate calls this only after
    	// checking that the service is not null.
    	CService service = Global.business().currentService;
    	
    	String bateria = service.bateria;
    	
    	if (bateria != null && bateria.equals(VentaBateriaActivity.CONDICION_BATERIA_SI))
    	{
    		layout.setVisibility(LinearLayout.VISIBLE);
    	}
    	else
    	{
    		layout.setVisibility(LinearLayout.GONE);
    	}
    	
    	// Avisos LDA
    	LinearLayout ldaLayout = (LinearLayout) findViewById(R.id.avisoLdaLinearLayout);
    	// Any other client type, including an empty one, hides the block.
    	if (service.getTipoCliente().equals("EN_RUTA") 
    			|| service.getTipoCliente().equals("ENEAS") 
    			|| service.getTipoCliente().equals("WEB MOBILE"))
    		ldaLayout.setVisibility(LinearLayout.VISIBLE);
    	else
    		ldaLayout.setVisibility(LinearLayout.GONE);
    }
    
    /**
     * Fills the base spinner and a parallel id list in the same loop, so spinner position i maps
     * to ids_bases.get(i), which AcceptServiceTask relies on when sending the chosen base.
     */
    private void showBases()
    {
    	Spinner spinnerBases = (Spinner) findViewById(R.id.spinnerBases);
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	// Cleared first so a second call does not append duplicates and break the position-to-id
    	// mapping.
    	ids_bases.clear();
    	
    	// Counts entries before the service's base: for ids 3, 7, 9 and idBase 7 the count stops
    	// at 1, and position 1 is selected.
    	int defaultBaseInt = 0;
    	boolean found = false;
    	for(CBase base : Global.business().getBases().values())
    	{
    		adapter.add(base.nombre);
    		ids_bases.add(base.id);
    		
    		if (base.id == service.idBase)
    			found = true;
    		else if (!found)
    			defaultBaseInt++;
    	}
    		
    	spinnerBases.setAdapter(adapter);
    	
    	// If no base matches, the spinner keeps its default first entry.
    	if (found)
    		spinnerBases.setSelection(defaultBaseInt);
    }

	// El listener del boton aceptar
	public void onClickAccept(final View view)
	{
		// Read defensively since currentService may be null when the button is pressed; an
		// exception leaves entidad empty and goes straight to onClickAcceptAux.
		String entidad = "";
		
		try
	    {
			entidad = Global.business().currentService.entidad;
	    }
	    catch (Exception ex)
	    {
	    	// Vacío cuando casca al intentar estimar
	    	Log.write(getThis(), "Efi-Warning: Entidad vacía cuando se intenta estimar el servicio");
	    }
	    
	    // Asks for confirmation only when the entity equals one fixed code and the countdown has
	    // already run out; confirming runs the same onClickAcceptAux.
	    if (entidad != null && entidad.equals("RACE") && fueraDeTiempo)
	    	preguntaRaceFueraTiempo(view);
	    else
	    	onClickAcceptAux(view);
	}
	
	/**
	 * Validates the estimated minutes and the service state, then accepts directly, after a
	 * notice, or after a confirmation dialog; the first failing check shows a message and nothing
	 * is sent.
	 */
	public void onClickAcceptAux(final View view)
	{
		EditText editText = (EditText) findViewById(R.id.txtStimatedTime);
		String text = editText.getText().toString().trim();
		
		// Checks the trimmed text, so a field holding only spaces counts as empty.
		if (text.equals(""))
		{
			Utils.showMessage(this, getString(R.string.stimated_time_empty), "EvneVel");
			return;
		}
		
		// Stays -1 when parsing fails, and the return below then ends the method with no message;
		// negative input such as -5 ends the same way.
		int minutes = -1; 
		
		try
		{
			// El usuario introduce el tiempo estimado en minutos
			minutes = Integer.parseInt(editText.getText().toString());
		}
		catch (Exception ex)
		{
		}
		
		if (minutes <= -1) return;
		
		// Same defensive read as in onClickAccept, since this method is public and also reached
		// from the confirmation dialog.
		String entidad = "";
		
		try
	    {
			entidad = Global.business().currentService.entidad;
	    }
	    catch (Exception ex)
	    {
	    	// Vacío cuando casca al intentar estimar
	    	Log.write(getThis(), "Efi-Warning: Entidad vacía cuando se intenta estimar el servicio");
	    }
	    
	    // Order of checks: zero, then state, then the 5 to 90 minute range for one entity, then
	    // the deferred-type notice. For that entity 4 is refused as too short and 95 as too long,
	    // while 45 passes on.
	    if (minutes == 0)
			Utils.showMessage(this, getString(R.string.stimated_time_greater_0), "EvneVel");
	    else if (service.state < ServiceState.stimate.getValue())
		{
			Log.write(getThis(), "El colaborador intenta estimar el servicio " + service.number + ", pero está en un estado posterior.");
			
			Utils.showMessage(this, getString(R.string.error_resend_service_status), "EvneVel");
		}
	    else if ("RACE".equals(entidad) && minutes < 5)
	    	Utils.showMessage(this, "El tiempo de estimación no puede ser inferior a 5 minutos", "EvneVel");
	    else if ("RACE".equals(entidad) && minutes > 90)
	    	Utils.showMessage(this, "El tiempo de estimación no puede ser superior a 90 minutos", "EvneVel");
	    // Si es diferido de tipo TRAMO, se muestra un aviso antes de estimar
	    else if (service.tipoDiferido != null && service.tipoDiferido.equals("TRAMO"))
			mostrarAvisoTramoYEstimar(minutes);
		else
		{
			Spinner spinner = (Spinner) findViewById(R.id.spinnerDelayMotives);
			// When the delay-motive spinner is absent the motive is empty.
			String delayMotive = ((spinner != null)?spinner.getSelectedItem().toString():""); 
			
			// Si es pelayo, el motivo de demora es obligatorio si el tiempo estimado es mayor de 30 min
			if (service.company.equals("PELAYO") && minutes > 30 && delayMotive.equals(""))
					Utils.showMessage(this, getString(R.string.delay_motive_empty), "EvneVel");
			else
			{
				// With confirmation on, acceptance waits for the dialog; it cannot be cancelled
				// and has one button, so closing it always accepts.
				if (Global.instance.preferences.isStateConfirmActive())
				{
					// Copied to a final local so the anonymous listener can capture it.
					final int finalMinutes = minutes;
					
					new AlertDialog.Builder(this)
					.setMessage(getString(R.string.located_question))
					.setTitle("EvneVel")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.accepted), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							aceptarServicio(finalMinutes);
						}
					}).show();
				}
				else
					aceptarServicio(minutes);
			}
		}
	}
	
	/**
	 * Cancelable dialog; its positive button re-enters onClickAcceptAux so all normal checks still
	 * apply, and cancelling sends nothing.
	 */
	private void preguntaRaceFueraTiempo(final View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.avisoRaceFueraDeTiempo2).setTitle(R.string.avisoRaceFueraDeTiempo1).setCancelable(true)
		.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() 
		{
			@Override
		       public void onClick(DialogInterface dialog, int id) 
			{
				onClickAcceptAux(view);
		    }
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
		       public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Not cancelable and with one button, so closing the notice always accepts with the given
	 * minutes.
	 */
	private void mostrarAvisoTramoYEstimar(final int minutes)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.avisoLda7).setTitle(R.string.avisoLda6).setCancelable(false)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
		       public void onClick(DialogInterface dialog, int id) 
			{
				aceptarServicio(minutes);
		    }
		});
	
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// Aceptar el servicio en el servidor y en el dispositivo
    private void aceptarServicio(int minutes)
    {
    	// Procedo a aceptar el servicio
        new AcceptServiceTask().execute(minutes);
    }
    
    // Eliminar el servicio (se borra de la BBDD)
    private void eliminarServicio()
    {
    	// Returns silently when there is no service to delete.
    	if (Global.business() == null)
			return;
		
		if (Global.business().currentService == null)
			return;
		
    	// Both answers delete the service from the local store; only Yes also clears
    	// currentService and closes the screen, while No leaves the screen open.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.remove_pictures))
    	.setTitle("EvneVel").setCancelable(false).setPositiveButton("Sí", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) 
	        {
    			try
    			{
    				// The id is read before currentService is cleared, so these steps must stay in
    				// this order.
    				Global.business().deleteService(Global.business().currentService.id);
    				Global.business().currentService = null;
    				finish();
    			}
    			catch(Exception ex)
    			{
    				Log.write(getThis(), "Error eliminando servicio: " + ex);
    			}
	        }
	    });
    	
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) 
    	           {
    	        	   try
        			   {
    	        		   Global.business().deleteService(Global.business().currentService.id);
        			   }
        			   catch(Exception ex)
        			   {
        				   Log.write(getThis(), "Error eliminando servicio: " + ex);
        			   }
    	           }
    	       }
    	);
    	
    	AlertDialog alert = builder.create();
    	
    	// A failure showing the dialog is only printed.
    	try
    	{
    		alert.show();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
  	// El listener del boton rechazar
  	public void onClickReject(View v)
  	{
  		// An accepted service cannot be rejected; any other state goes on to rejectService, which
  		// applies its own state rule.
  		if (Global.business().currentService.state == ServiceState.accepted.getValue())
  			Utils.showMessage(this, "No puede rechazarse el servicio: ya está aceptado", "Evnevel");
  		else
  			rejectService(v);
  	}
    
    /*
     * Rechaza un servicio
     */
    private void rejectService(View v)
    {
    	// Si el boton tiene la palabra eliminar, eliminamos el servicio
    	Button button = (Button) v;
    	// The tag is set by the countdown when time runs out for services that get a delete
    	// button; the same reject button then deletes instead of rejecting.
    	if (button.getTag() != null && button.getTag().toString().equals("eliminar"))
    	{
    		eliminarServicio();
    		return;
    	}
    	
    	// Same state rule as accepting: a state numbered below the estimate state is refused.
    	if (service.state < ServiceState.stimate.getValue())
		{
			Log.write(getThis(), "El colaborador intenta rechazar el servicio " + service.number + ", pero está en un estado posterior.");
			
			Utils.showMessage(this, getString(R.string.error_resend_service_status), "EvneVel");
			
			return;
		}
    	
    	// Pregunto al usuario si realmente quiere rechazar el servicio
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The No button only closes the dialog; only Yes reads the reason and sends it.
        builder.setMessage(getString(R.string.reject_ask))
        .setCancelable(false).setTitle("EvneVel").setPositiveButton(R.string.yes,
    		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) 
	    {
			rejectService();
	    }
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) 
        {
        	
        }
    	});
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void rejectService()
    {
		// Obtengo el motivo de rechazo
		Spinner spinner = (Spinner) findViewById(R.id.spinnerRejectMotives);
		// The default reason list starts with an empty entry, so leaving it untouched shows the
		// empty-reason message instead of calling the server.
		if (!spinner.getSelectedItem().toString().equals(""))
			// Procedo a rechazar el servicio
			new RejectServiceTask().execute(spinner.getSelectedItem().toString());
		else
		{
			Utils.showMessage(this, getString(R.string.reject_motive_empty), "EvneVel");
		}
    }
    
    /**
     * Rebuilds the web view from the current service and base on every call; only the first call
     * (firstLoad true) also fills the reject reasons, pre-fills the estimate and starts the
     * countdown, so an update from OnUpdateService does not start a second timer.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void showInformation(boolean firstLoad) 
    {
    	// Closes the screen when there is no service; onCreate then returns on its own null check.
    	if (service == null) { finish(); return; }
    	
    	// Otherwise base keeps its previous value, which on the first call is the empty CBase from
    	// onCreate.
    	if (service.idBase > 0 && Global.business().getBases().containsKey(service.idBase))
    		base = Global.business().getBases().get(service.idBase);
    	
    	final WebView webVwServ = ((WebView)findViewById(R.id.webView1));
        // A missing view or settings object ends the call quietly, before the timer setup as well.
        if (webVwServ == null) return;
    	final WebSettings webSettings = webVwServ.getSettings();
    	if (webSettings == null) return;
    	webSettings.setJavaScriptEnabled(true);
		
    	Gson gson = new Gson();
    	String datosServicioJS = gson.toJson(service);
    	String datosBaseJS = gson.toJson(base);
        
    	// Every occurrence of each placeholder token in the asset is replaced below by the escaped
    	// JSON.
    	String vistaWebCadena = loadHTMLFromAsset("service.html");
    	
    	// Los JSON se insertan dentro de cadenas JavaScript: se escapan las barras y las comillas
    	// para que la cadena contenga exactamente el JSON generado por Gson.
    	datosServicioJS = escapeJsString(datosServicioJS);
    	
    	datosBaseJS = escapeJsString(datosBaseJS);
    	
    	vistaWebCadena = vistaWebCadena.replace("JSON_DATOS_SERVICIO", datosServicioJS);
    	vistaWebCadena = vistaWebCadena.replace("JSON_DATOS_BASE", datosBaseJS);
        
        WebViewClient webViewClient = new WebViewClient()
        {
            // Any link the page opens goes to an external viewer through ACTION_VIEW; returning
            // true stops the WebView from loading it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        };
        
        webVwServ.setWebViewClient(webViewClient);
        // The asset base URL lets relative references in the page resolve to files in the assets
        // folder.
        webVwServ.loadDataWithBaseURL("file:///android_asset/", vistaWebCadena, "text/html", "UTF-8", null);
        
    	if (!firstLoad)
    		return;

    	setRejectMotiveSpinner();
    	
    	// For one company the estimate field is pre-filled from the service's arrival-time field
    	// when it has one.
    	if (service.company.equals(EfiConfig.TAG_AXA_SPAIN))
    		// El campo con el tiempo estimado se rellena con el tiempo de llegada del gestor.
    		if (service.axaTiempoLlegada != null)
    			((EditText) findViewById(R.id.txtStimatedTime)).setText(service.axaTiempoLlegada);
    	
    	// The countdown runs only with a positive maximum time and either the service's own
    	// company test or a non-empty deferred date.
    	if (service.getMaxTime() > 0 && (service.isPelayo() || service.deferredDateTime.length() > 0))
    	{
    		this.textViewCuentaAtras.setVisibility(View.VISIBLE);
    		textViewCuentaAtrasLabel.setVisibility(View.VISIBLE);
    		
    		//Countdowm
    		timerCuentaAtras = new Timer();
    		// Starts at once and repeats every 1000 ms; each tick hops to the UI thread because it
    		// changes views and fields also used by the click handlers.
    		timerCuentaAtras.schedule(new TimerTask() 
	    	{
	        	@Override
	        	public void run()  
	            {
	        		AutomaticServiceActivity.this.runOnUiThread(new Runnable() {
	                @Override
						public void run() 
	                {
						    try
						    {
			        	    	// The deadline is the service date plus getMaxTime minutes; a
			        	    	// maximum of 20 minutes adds 1,200,000 ms.
			        	    	Date serviceDate = service.getDateFromService(getThis());
		                    	long timePell = service.getMaxTime()*60000; //Minuto a milisegundo
		                    	
			                    //Si el tiempo de pelayo está por debajo de la hora
			                    if((serviceDate.getTime()+timePell)>EfiDate.getNow().getTime())
			                    {
			                    	// Splits the remaining milliseconds into hours, minutes and
			                    	// seconds: 3,725,000 ms gives h 1, r 2 and s 5, that is 1 h 2
			                    	// min 5 s.
			                    	long diferencia = (serviceDate.getTime()+timePell)-EfiDate.getNow().getTime();
			                    	long h = diferencia / (1000 * 60 * 60);
			                    	
			                    	long restoTime = diferencia % (1000 * 60 * 60);
			                    	long r = restoTime / (1000 * 60);
			                    	
			                    	restoTime = diferencia % (1000 * 60);
			                    	long s = restoTime / 1000;
			                    	
			                    	// Builds a Date from the three parts so EfiDate.formatTime can
			                    	// render them; hours above 23 roll into the day field of the
			                    	// lenient calendar.
			                    	GregorianCalendar calendar = new GregorianCalendar(0, 0, 0, (int)h, (int)r,(int)s);
			                    	Date d = calendar.getTime(); 
			                    	
			                    	String hour = EfiDate.formatTime(d);
									fueraDeTiempo = false;
									AutomaticServiceActivity.this.textViewCuentaAtras.setText(hour);
			                    }
			                    else //Ha sobrepasado la hora
			                    {
			                    	// Expired: the flag makes onClickAccept ask for confirmation
			                    	// for the entity that checks it.
			                    	fueraDeTiempo = true;
			                    	AutomaticServiceActivity.this.textViewCuentaAtras.setText("00:00:00");
			                    	// For one entity code, expiry hides the estimate, reason,
			                    	// accept and reject controls and rejects the service
			                    	// automatically with a fixed reason.
			                    	if("LDA".equals(service.entidad))
			                    	{
			                    		(findViewById(R.id.txtStimatedTime)).setVisibility(Button.INVISIBLE);
		    	                    	(findViewById(R.id.spinnerRejectMotives)).setVisibility(Button.INVISIBLE);
		    	                    	(findViewById(R.id.btnAccept)).setVisibility(Button.INVISIBLE);
		    	                    	(findViewById(R.id.btnReject)).setVisibility(Button.INVISIBLE);
			                    		
			                    		//Rechazara el servicio autmaticamente si no lo acepta
				                    	if(showMessage)
				                    	{
				                    		// Sent from the UI thread; showMessage limits this
				                    		// block to a single tick.
				                    		Global.business().rejectAutomaticService(getThis(), service.id, "AVERIA");
				                    		
				                    		AlertDialog.Builder builder = new AlertDialog.Builder(AutomaticServiceActivity.this);
				                    		builder.setMessage(getString(R.string.service_rejected))
				                    		.setCancelable(false).setTitle("EvneVel").setPositiveButton(R.string.ok,
				                    		new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) 
												{
													// The dialog's only button marks the local copy
													// rejected, saves it and closes the screen; a failed
													// save is printed and the screen still closes.
													Global.business().currentService.setState(ServiceState.rejected);
								    			    try
								    			    {
								    			    	Global.business().updateService(Global.business().currentService);
								    			    } 
								    			    catch (Exception e)
								    			    {
								    			    	e.printStackTrace();
								    			    }
													finish();
											    }
				                    		});
				                    		
				                    		AlertDialog alert = builder.create();
				                    		alert.show();
				                    		
				                    		showMessage = false;
				                    	}
			                    	}
			                    	else
			            			{
				            			// Otherwise, for services passing shouldShowDeleteButton,
				            			// accept is hidden and the reject button is relabelled and
				            			// tagged so rejectService routes it to eliminarServicio;
				            			// this repeats on every tick with the same result.
				            			if (shouldShowDeleteButton())
				            			{
				            				((Button)findViewById(R.id.btnAccept)).setVisibility(Button.INVISIBLE);
				            				Button button = ((Button)findViewById(R.id.btnReject));
				            				button.setText("Eliminar");
				            				button.setVisibility(Button.VISIBLE);
				            				button.setTag("eliminar");
				            			}
			            			}
			                    }                                    
		                    }
	                    	catch (Exception e) 
		                    {
		                    	// A failure on one tick is logged, and the next tick tries again.
		                    	Log.write(getThis(), "Error en showInformation (AutomaticServiceActivity): " + e);
		                    }
	                }});   
	            }
	    	}, 0, 1000);
    	}
    	else
    	{
    		// Without a deadline the countdown views are hidden and fueraDeTiempo stays false.
    		this.textViewCuentaAtras.setVisibility(View.GONE);
    		this.textViewCuentaAtrasLabel.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Creates a fresh adapter and picks the reason list by company, falling back to a list chosen
     * by whether an intervention code is present. The strings are both what the spinner shows and
     * what RejectServiceTask sends as the reason.
     */
    private void setRejectMotiveSpinner()
    {
		/* Motivo de rechazo */
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		
		LinearLayout ldaDemora = (LinearLayout) findViewById(R.id.LinearLayout58);
		
		// The delay-motive block is removed from its parent for every company but one, so it is on
		// screen only for that company.
		if (!service.company.equals("PELAYO"))
			((LinearLayout) ldaDemora.getParent()).removeView(ldaDemora);
		
    	if (service.company.equals("EUROP"))
    	{
    		spinnerAdapter.add("No dispone de medio (no existente)");
    		spinnerAdapter.add("Zona no válida");
    		spinnerAdapter.add("Rechazo del prestatario");
    		spinnerAdapter.add("Demora / Ocupado");
    		
    		spinnerAdapter.add("Otros");
    	}
    	else if (service.company.equals("MUTUA"))
    	{
    		// This company's reasons are upper-case codes rather than sentences.
    		spinnerAdapter.add("SATURACION_TIEMPOELEVADO");
    		spinnerAdapter.add("ZONA_NO_CORRESPONDE");
    		spinnerAdapter.add("TIPO_VEHICULO");
    		spinnerAdapter.add("LOCALIZACION_INCOMPLETA");
    		spinnerAdapter.add("GRUA_NO_DISPONIBLE");
    		spinnerAdapter.add("OTRA_CAUSA");
    		spinnerAdapter.add("SERVICIO_OK.");
    	}
    	else if (service.company.equals("ARAG"))
    	{
    		spinnerAdapter.add("Demora por saturación");
    		spinnerAdapter.add("Demora por condiciones climatológicas adversas");
    		spinnerAdapter.add("Grúa averiada");
    		spinnerAdapter.add("Grúa ocupada");
    		spinnerAdapter.add("No es nuestra zona");
    		spinnerAdapter.add("Capacidad de carga insuficiente");
    		spinnerAdapter.add("Otras causas");
    	}
    	else if (service.company.equals("PELAYO"))
    	{
    		spinnerAdapter.add("Codigo general de rechazo");
    		spinnerAdapter.add("El tiempo estimado de llegada de la grua se considera excesivo.");
    		spinnerAdapter.add("Fuera de Zona");
    		spinnerAdapter.add("Inclemencias");
    		spinnerAdapter.add("Medio Ocupado");
    		spinnerAdapter.add("No Dispone de Medio (Medio Inexistente);");
    		spinnerAdapter.add("Otros");
    		spinnerAdapter.add("Paro Tecnico");
    		spinnerAdapter.add("Saturacion Servicios");
    		spinnerAdapter.add("Se ha agotado el tiempo maximo de respuesta establecido.");
    	}
    	else if (service.company.equals("ALLIANZ"))
    	{
    		spinnerAdapter.add("Saturacion/Tiempo de llegada Superior a 45 Minutos");
    		spinnerAdapter.add("Zona No Corresponde");
    		spinnerAdapter.add("Tipo de Vehiculo");
    		spinnerAdapter.add("Localizacion Incompleta");
    		spinnerAdapter.add("Grua/Conductor No Disponible");
    		spinnerAdapter.add("Otros");
    	}
    	else if (service.company.equals(EfiConfig.TAG_AXA_SPAIN))
    		(new CargarMotivosRechazoAxaTask()).execute();
    	else if (service.codIntervencion != null && !service.codIntervencion.equals(""))
    	{
    		spinnerAdapter.add("No se dispone de medio (medio inexistente)");
    		spinnerAdapter.add("No se dispone de medio (medio ocupado)");
    		spinnerAdapter.add("Zona no válida");
    		spinnerAdapter.add("Paro Técnico");
    		spinnerAdapter.add("Demora");
    		spinnerAdapter.add("Otros");
    	}
    	else
    	{
    		// The leading empty entry is the default selection and counts as no reason chosen in
    		// rejectService.
    		spinnerAdapter.add("");
        	spinnerAdapter.add("ENFERMEDAD");
        	spinnerAdapter.add("SATURACION");
        	spinnerAdapter.add("OTROS");
        	spinnerAdapter.add("AVERIA");
        	spinnerAdapter.add("NO REPARABLE");
    	}

    	Spinner spinner = (Spinner) findViewById(R.id.spinnerRejectMotives);
    	spinner.setAdapter(spinnerAdapter);
    	
    	// Notifies after attaching so the spinner draws the entries added above.
    	spinnerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Escapes backslashes before quotes so the backslashes added for quotes are not doubled:
     * {"n":"a\b"} becomes {\"n\":\"a\\b\"}.
     */
    private static String escapeJsString(String value)
    {
    	return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * True when either the entity or the company field passes the company check in CompanyUtils;
     * the countdown uses it to switch reject into delete.
     */
    private boolean shouldShowDeleteButton()
    {
    	return CompanyUtils.isPelayo(service.entidad) || CompanyUtils.isPelayo(service.company);
    }
    
    /**
     * Carga un texto html de la carpeta "assets" de la aplicación
     */
    private String loadHTMLFromAsset(String nombreArchivo) 
    {
        // Returns null if the asset cannot be opened or read.
        String strAux = null;
        try 
        {
            InputStream istream = getAssets().open(nombreArchivo);
            // The whole asset is read with one read call into a buffer sized by available(), then
            // decoded as UTF-8.
            int size = istream.available();
            byte[] buffer = new byte[size];
            istream.read(buffer);
            istream.close();
            strAux = new String(buffer, "UTF-8");
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        return strAux;
    }
    
    // Tarea asincrona para aceptar el servicio
    private class AcceptServiceTask extends AsyncTask<Integer, Void, String>
    {
    	/**
    	 * Estimated minutes, set in doInBackground and saved into the service in onPostExecute.
    	 */
    	private int minutes;
    	
    	Button btnAceptar;
    	Button btnRechazar;
    	
    	/**
    	 * Buttons are looked up at construction, which happens on the UI thread in
    	 * aceptarServicio.
    	 */
    	public AcceptServiceTask()
    	{
    		btnAceptar = (Button) findViewById(R.id.btnAccept);
    		btnRechazar = (Button) findViewById(R.id.btnReject);
    	}
    	
        @Override
        protected void onPreExecute()
        {
        	// Both buttons are disabled while the request runs, so a second tap cannot start
        	// another task; onPostExecute enables them again.
        	btnAceptar.setEnabled(false);
        	btnRechazar.setEnabled(false);
        	
        	if (getProgressDialog() != null)
        		getProgressDialog().show();
        }

        @Override
        protected String doInBackground(Integer... params)
        {
        	// Obtengo el tiempo estimado
        	try
        	{
        		// A missing argument falls back to 10 minutes.
        		minutes = params[0];
        	}
        	catch (Exception ex)
        	{
        		minutes = 10;
        	}
        	
        	String result = "";
        	// Uses the snapshot's id, so the request targets the service on screen even if
        	// currentService changes.
        	int id = service.id;
        	
        	try
        	{
	        	try
	        	{
                    Spinner spinnerBases = (Spinner) findViewById(R.id.spinnerBases);
                    int idBase_position = spinnerBases.getSelectedItemPosition();
                    // Maps the selected spinner position to a base id through the parallel list; a
                    // position outside the list leaves the service's own idBase.
                    if (ids_bases != null && ids_bases.size() > idBase_position)
                    	service.idBase = ids_bases.get(idBase_position);
                    int idBase = service.idBase;
	        		// Si es pelayo, obtengo el motivo de la demora y se lo paso al aceptar el servicio
	        		if (service.company.equals("PELAYO"))
	        		{
		        		Spinner spinnerDemora = (Spinner) findViewById(R.id.spinnerDelayMotives);
		         		String delayMotive = spinnerDemora.getSelectedItem().toString();
		         		result = Global.business().acceptAutomaticService(getThis(), id, minutes, delayMotive, idBase);
	        		}
	        		else
	        			result = Global.business().acceptAutomaticService(getThis(), id, minutes,"", idBase);
	        	}
	        	catch (Exception ex)
	        	{
	        		Log.write(getThis(), "Error al escoger la base para la estimación: " + ex.toString());
	        		// Any error while choosing the base resends the request with base 0 and no
	        		// delay motive.
	        		result = Global.business().acceptAutomaticService(getThis(), id, minutes, "", 0);
	        	}
        	}
        	catch (Throwable th)
        	{
        	}
        	
        	// An error of any kind, including one in the fallback call, returns an empty string,
        	// which onPostExecute reports as a server error.
        	return result;
        }

        @Override
        public void onPostExecute(String result)
        {
        	btnAceptar.setEnabled(true);
        	btnRechazar.setEnabled(true);
        	
        	if (getProgressDialog() != null)
        		try
        		{
        			getProgressDialog().dismiss();
        		}
        		catch (Exception ex)
        		{
        			Log.write(getThis(), "warning: " + ex.toString());
        		}
        	
        	// An empty result means the request failed; the buttons stay enabled and the screen
        	// stays open for another try.
        	if (result == null || result.isEmpty())
        		Utils.showToast(getApplicationContext(), R.string.error_servidor);
        	else
        	{
	        	try
	        	{
		    		// E2 is handled as accepted on another device and E3 as cancelled on the
		    		// server; any other non-empty answer is success, storing the state as pending
		    		// and the minutes as text.
		    		if (result.equals("E2"))
		    		{
		    			Global.business().onServiceAlreadyAccepted(getThis(), service);
		    			// El servicio está aceptado en otro dispositivo.
		    			try
				    	{
		    				Global.business().onServiceInOtherDevice(getThis(), Global.business().currentService.id);		    				
				    	}
				    	catch (Exception ex)
				    	{
				    		Log.write(getThis(), "onPostExecuteChangeStatus trying: OnServiceAlreadyAccepted: " + ex.toString());
				    	}
		    		}
		    		else if (result.equals("E3"))
		    		{
		    			// El servicio está cancelado en el servidor
		    			Global.business().onNewChangeStatusService(getThis(), service, ServiceState.canceled);
		    			
		    			finish();
		    		}
		    		else
		    		{
		    			// Saved to the local store before the screen closes.
		    			Global.business().currentService.setState(ServiceState.pending);
		    			Global.business().currentService.stimatedTime = minutes + "";
		    			
		    			Global.business().updateService(Global.business().currentService);
		    			
		    			finish();
		    		}
		    		
		    		// Runs after every non-empty answer, both codes included, so the current
		    		// service is cleared and recorded as estimated in all three cases; only the E2
		    		// branch leaves the screen open.
		    		Global.business().currentService = null;
		    		
		    		Global.business().addStimatedServices(service);
	        	}
	        	catch (Exception ex)
	        	{
	        		Log.write(getThis(), "Error en postExecute del AcceptServiceTask: " + ex.toString());
	        	}
        	}
        }
    }
    
    // Tarea asincrona para rechazar el servicio
    private class RejectServiceTask extends AsyncTask<String, Void, Boolean>
    {
    	/**
    	 * Keeps the rejected service, because doInBackground clears currentService before
    	 * onPostExecute needs it.
    	 */
    	private CService rejectedService;
    	
        @Override
        protected void onPreExecute(){}

        @Override
        protected Boolean doInBackground(String... params)
        {
        	String motivo = params[0];
        	
        	Boolean result = false;
        	
        	// No business layer or no current service counts as a failed rejection.
        	if (Global.business() == null)
        		return false;
        	
        	if (Global.business().currentService == null)
        		return false;
        	
        	int id = Global.business().currentService.id;
        	
        	try
        	{
	        	try
	        	{
	        		result = Global.business().rejectAutomaticService(getThis(), id, motivo);
	        		
	        		// Only a confirmed rejection changes the local state, saves it and clears
	        		// currentService; a false result leaves everything as it was.
	        		if (result)
	        		{
	        			Global.business().currentService.setState(ServiceState.rejected);
	        			Global.business().updateService(Global.business().currentService);
	        			
	        			rejectedService = Global.business().currentService;
	        			
	        			Global.business().currentService = null;
	        		}
	        	}
	        	catch (Exception ex)
	        	{
	        		ex.printStackTrace();
	        	}
	        }
	        catch(Throwable th)
	        {
	        	
	        }
        	    
        	return result;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
        	// Only a rejection the server accepted is sent on and closes the activity. A failed one
        	// is reported, and the service stays on screen to be answered again.
        	if (!result)
        	{
        		Utils.showToast(getApplicationContext(), R.string.error_servidor);
        		return;
        	}
        	
        	Global.business().sendServiceToTecofisaTask(getApplicationContext(), rejectedService, 0, 0);
        	
        	finish();
        }
    }
    
    // Carga los motivos de rechazo de Axa Spain del servidor
    private class CargarMotivosRechazoAxaTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
        	// An empty string makes onPostExecute split into one entry with no second part; that
        	// exception is logged and no reason is added.
        	if (Global.business() == null || Global.business().currentService == null)
        		return "";
        	
            String codColaborador = Global.business().currentService.codColaborador;
            
            if (codColaborador == null || codColaborador.isEmpty())
            	codColaborador = Global.business().currentService.codColaborador;
            
            // Si es un servicio de asistencia platino, el motivo de rechazo es diferente
            String servicioPlatino;
            // The second argument is SI for services flagged by isTripleA and NO otherwise.
            if (Global.business().currentService.isTripleA())
            	servicioPlatino = "SI";
            else
            	servicioPlatino = "NO";
            
            return Global.ws().getMotivosRechazoAxaSpain(codColaborador, servicioPlatino);
        }

        @Override
        public void onPostExecute(String result)
        {
        	// Procedo a cargar los motivos de rechazo de Axa al spinner de rechazo
        	try
        	{
        		// The answer holds entries separated by ### whose parts are separated by %%%, and
        		// the second part of each is shown: A%%%First###B%%%Second adds First and Second.
        		// An entry without the inner separator stops the loop, keeping the entries already
        		// added.
        		motivosArr = result.split("###");
                for (String str : motivosArr)
                	spinnerAdapter.add(str.split("%%%")[1]);
                Spinner spinner = (Spinner) findViewById(R.id.spinnerRejectMotives);
                spinner.setAdapter(spinnerAdapter);
                
                spinnerAdapter.notifyDataSetChanged();
        	}
        	catch (Exception ex)
        	{
        		Log.write(getThis(), "Error cargando motivos de rechazo Axa: " + ex.toString());
        	}
        }
    }
        
	@Override
	public void OnUpdateService(CService service) 
	{
		// Only an update for the service on screen refreshes it; firstLoad false rebuilds the web
		// view without a new timer or reason list.
		if (service.id == this.service.id)
		{
			showInformation(false);
			Utils.showMessage(this, getString(R.string.service_update_advice), "EvneVel");
		}
	}
	
	/**
	 * Opens the notice screen for the notice block shown for some client types.
	 */
	public void onClickMostrarAviso(View view)
	{
    	Intent intent = new Intent(this, AvisoLDAActivity.class);
    	startActivity(intent);
	}
    
	/**
	 * Layout id supplied to the base class through this override.
	 */
	@Override
	protected int getLayoutResource() 
	{
		return R.layout.activity_automatic_service;
	}
}
