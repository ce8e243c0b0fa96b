/*
 * Runs an on-board diagnosis through an ELM327 adapter. It connects, reads the stored trouble
 * codes, erases them and reads them again. Both lists are shown with descriptions from the web
 * service, and each code is saved to the business store. The work is a chain of AsyncTasks, each
 * started from the previous one's onPostExecute: TaskInitialize, Task1, Task2, Task5, Task3,
 * Task4, Task6. TaskWatchDog runs alongside and releases the adapter if the chain is too slow. The
 * tasks share diagnosticStatus, the stage number they write and the watchdog reads, and the elm
 * field, which several paths set to null to end the session.
 */
package com.evnevel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.dallevan.bluetooth.ELM327.ELM327;
import com.dallevan.bluetooth.ELM327.IELM327Listener;
import com.dallevan.bluetooth.ELM327.PID;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives its own list clicks and the adapter callbacks. OnELMStatusChanged is also called
 * directly by TaskInitialize when every connection attempt has failed.
 */
public class ShowErrorsActivity extends EfiActivity implements AdapterView.OnItemClickListener, IELM327Listener
{
	/**
	 * Set in onCreate; setResultadoUltimaDiagnosis measures the diagnosis time from this moment.
	 */
	private Date         horaInicio;

	/**
	 * Connection task. The watchdog cancels it on timeout and onDestroy cancels it when the screen
	 * closes.
	 */
	private TaskInitialize tini;

	/**
	 * Timeout guard. The paths that finish or abort the diagnosis cancel it, so its own cleanup
	 * runs only when a stage takes too long.
	 */
	private TaskWatchDog   twd;

	/**
	 * Adapter for the first tab, the codes read before the erase.
	 */
	private MultilineArrayAdapter3					lwAdapter      = null;
	/**
	 * Rows of the first tab. Each row shows a code and the part of its description before the
	 * first ';'.
	 */
	private ArrayList<MultiLineListviewItem3>		datas          = new ArrayList<MultiLineListviewItem3>();
	private ListView								lwDatas        = null;
	/**
	 * Adapter for the second tab, the codes read after the erase; pintaErrors3 and pintaErrors4
	 * fill datas2.
	 */
	private MultilineArrayAdapter3					lwAdapter2     = null;
	private ArrayList<MultiLineListviewItem3>		datas2         = new ArrayList<MultiLineListviewItem3>();
	private ListView								lwDatas2       = null;
	/**
	 * Adapter for the PID values that onFinishGetPIDs collects.
	 */
	private MultilineArrayAdapter2					lwAdapter3     = null;
	private ArrayList<MultiLineListviewItem2>		datas3         = new ArrayList<MultiLineListviewItem2>();
	private ListView								lwDatas3       = null;
	private MultilineArrayAdapter2					lwAdapter4     = null;
	private ArrayList<MultiLineListviewItem2>		datas4         = new ArrayList<MultiLineListviewItem2>();
	private ListView								lwDatas4       = null;

	private Context  context;
	/**
	 * Address taken from the email form in onClickSend and read by TaskSend on its worker thread.
	 */
	private String   email      = "";
	/**
	 * Written by TaskSend in doInBackground and read in its onPostExecute to choose the success or
	 * error message.
	 */
	private boolean  mailsent   = false;
	/**
	 * Created by TaskInitialize. The watchdog, onClickReturn and onDestroy set it back to null
	 * after Finalize, and each stage checks for null before using it.
	 */
	private ELM327   elm        = null;
	private ProgressDialog pd   = null;
	/**
	 * Indices of the PIDs already received in the current pass. A second value for the same index
	 * tells OnValueChanged the pass is complete.
	 */
	private List<Integer> pidRead = new ArrayList<Integer>();
	private List<PID> pids = new ArrayList<PID>();
	/**
	 * Stage number. 0 means connecting, 1 connected, 2 to 7 are set by the task chain in turn, and
	 * 8 means finished. The watchdog allows 60 seconds at stage 0 and 120 seconds at stages 1 to
	 * 7, both counted from its own start, and returns at once on 8.
	 */
	private int diagnosticStatus = 0;
	/**
	 * Entries of the form "code;description" for the first list. pintaErrors1 rebuilds it and
	 * pintaErrors2 appends to it; onItemClick searches it for clicks on tab 1.
	 */
	private List<String> errores = new ArrayList<String>();
	/**
	 * Entries of the form "code;description" for the second list. pintaErrors3 clears it and adds
	 * only codes whose description contains ';'; pintaErrors4 appends to it.
	 */
	private List<String> errores2 = new ArrayList<String>();
	/**
	 * Set by Task1. It is true when the first read returned at least one real code, which sends
	 * the chain on to the erase.
	 */
	private boolean continuar = false;
	/**
	 * Becomes true when any code read after the erase has "1" in the third field of its
	 * description.
	 */
	private boolean repair = false;
	/**
	 * Stays true only while every such code has "1" in the fourth field. Together with repair it
	 * selects the verdict text and result code in pintaErrors3.
	 */
	private boolean insitu = true;
	/**
	 * Number of connection attempts made so far by TaskInitialize, capped at 3.
	 */
	private int intentos = 0;
	/**
	 * Most recent record built for addError. Each save first assigns a new object here.
	 */
	private COBDError dbError;


	@Override
	protected int getLayoutResource() {
		return R.layout.activity_show_errors;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stored errors and PIDs from a previous run are deleted before anything new is read and
		// saved.
		Global.business().deleteErrors();
		Global.business().deletePids();

		TabHost.TabSpec spec1;
		TabHost.TabSpec spec2;
		TabHost.TabSpec spec3;
		TabHost.TabSpec spec4;
		TabHost.TabSpec spec5;
		TabHost tabHost    = (TabHost) this.findViewById(R.id.tabhostErrores);

		// setup() must run before tabs are added, because this TabHost is looked up by id and not
		// hosted by a TabActivity.
		tabHost.setup();

		spec1 = tabHost.newTabSpec("Tab 1");
		spec1.setIndicator(this.getString(R.string.dallevan_tab1));
		spec1.setContent(R.id.tabErrors1);

		spec2 = tabHost.newTabSpec("Tab 2");
		spec2.setIndicator(this.getString(R.string.dallevan_tab2));
		spec2.setContent(R.id.tabErrors2);

		spec3 = tabHost.newTabSpec("Tab 3");
		spec3.setIndicator(this.getString(R.string.dallevan_tab3));
		spec3.setContent(R.id.tabPIDs);

		spec4 = tabHost.newTabSpec("Tab 4");
		spec4.setIndicator(this.getString(R.string.dallevan_tab4));
		spec4.setContent(R.id.tabFreezeFrame);

		spec5 = tabHost.newTabSpec("Tab 5");
		spec5.setIndicator(this.getString(R.string.dallevan_tab5));
		spec5.setContent(R.id.tabEmail);

		// Only the two error tabs are always added. The email tab is added below, and only for
		// services with manual set to 1.
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);

		// With no business object or current service, nothing below runs: the lists are not bound,
		// no connection is tried and no progress dialog appears.
		if (Global.business() == null)
			return;
		if (Global.business().currentService == null)
			return;

		if (Global.business().currentService.manual == 1)
			tabHost.addTab(spec5);

		tabHost.setCurrentTab(0);

		//
		// Antes
		//
		this.lwDatas=(ListView)this.findViewById(R.id.lwShowDatas);
		this.lwAdapter=new MultilineArrayAdapter3(this, R.layout.listviewrow3, this.datas);
		this.lwDatas.setAdapter(this.lwAdapter);
		// The tag tells onItemClick which list, and so which of errores and errores2, a click came
		// from.
		this.lwDatas.setTag("1");
		this.lwDatas.setOnItemClickListener(this);

		//
		// Despues
		//
		this.lwDatas2=(ListView)this.findViewById(R.id.lwShowDatas2);
		this.lwAdapter2=new MultilineArrayAdapter3(this, R.layout.listviewrow3, this.datas2);
		this.lwDatas2.setAdapter(this.lwAdapter2);
		this.lwDatas2.setTag("2");
		this.lwDatas2.setOnItemClickListener(this);

		//
		// PIDs
		//
		this.lwDatas3=(ListView)this.findViewById(R.id.lwShowDatas3);
		// The PID and freeze-frame lists get no click listener, so only the two error lists open
		// the detail screen.
		this.lwAdapter3=new MultilineArrayAdapter2(this, R.layout.listviewrow2, this.datas3);
		this.lwDatas3.setAdapter(this.lwAdapter3);

		//
		// FreezeFrame
		//
		this.lwDatas4=(ListView)this.findViewById(R.id.lwShowDatas4);
		this.lwAdapter4=new MultilineArrayAdapter2(this, R.layout.listviewrow2, this.datas4);
		this.lwDatas4.setAdapter(this.lwAdapter4);

		//
		// Variables propias
		//
		this.context = this;
		// Resets the shared result, so a value left by a previous diagnosis is not read while this
		// one is running.
		Global.instance.tiempoUltimaDiagnosis = 0;
		Global.instance.resultadoUltimaDiagnosis = "";
		this.diagnosticStatus = 0;

		this.horaInicio = new Date();

		this.tini = new TaskInitialize();
		this.twd  = new TaskWatchDog();
		// Both tasks go to the thread pool so they run at the same time. On the default serial
		// executor the watchdog would wait until the connection task had finished.
		this.tini.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
		this.twd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// The dialog is indeterminate and not cancelable. It stays up until a stage, a status
		// callback or the watchdog dismisses it.
		this.pd = ProgressDialog.show(this, this.getString(R.string.processing), this.getString(R.string.dallevan_conecting), true, false);

		final Button btnDeleteErrors = (Button) this.findViewById(R.id.buttonDeleteErrors);
		btnDeleteErrors.setVisibility(View.INVISIBLE);

		//
		// Iniciar la conexión con el ELM.
		//
		// La secuencia será:
		// 1)- Intentar conectar con el Dongle. Solo hacemos 3 intentos con una espera de 2 segundos entre ellos.
		// 2)- Iniciar la lectura de los errores.
		// 3)- Borrar los errores si existen.
		//
	}

	private boolean connect()
	{
		// elm is null once the screen is left or the watchdog has given up: nothing to connect.
		ELM327 elm = this.elm;
		// The field is read once into a local variable, so a null written by another thread
		// between the check and the call cannot reach Initialize.
		return elm != null && elm.Initialize(this.getThis());
	}

	/**
	 * Called by the adapter with each PID reading. The first value for an index becomes a new PID
	 * named after the adapter's PID at that index. A value for an index already seen means a full
	 * pass is done, so reading stops and the collected values are shown and saved. For example,
	 * indices 0, 1, 2 and then 0 again give three PIDs, and the second 0 ends the read.
	 */
	@Override
	public void OnValueChanged(int index, double value, String units) {
		if (!this.pidRead.contains(index))
		{
			this.pidRead.add(index);
			PID elmpid = this.elm.getPids().getItems().get(index);
			PID pid = new PID(elmpid.getName(), units, true, value);
			this.pids.add(pid);
		}
		else
		{
			this.elm.stopGettingValue();
			this.onFinishGetPIDs();
		}
	}
	
    /**
     * Records a result code and the diagnosis time in Global.instance. Later calls overwrite
     * earlier ones, so the last stage to call it decides the result. The time counts from
     * horaInicio and is truncated to whole seconds, so 12 750 ms is stored as 12.
     */
    private void setResultadoUltimaDiagnosis(String resultadoUltimaDiagnosis)
    {
		long tiempoDiagnosis = (new Date().getTime()) - this.horaInicio.getTime();
		Global.instance.tiempoUltimaDiagnosis = tiempoDiagnosis / 1000;
		Global.instance.resultadoUltimaDiagnosis = resultadoUltimaDiagnosis;
    }
	
	private void ShowMessage(final String msg)
	{
		// Callers run on worker threads, so the message is posted to the UI thread.
		this.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
                Utils.showMessage(ShowErrorsActivity.this, msg, "EvneVel");
            }
		});
	}
	/**
	 * Changes the progress text only while the dialog is still showing, so a late stage does not
	 * touch a dismissed dialog.
	 */
	private void progressDialogShowMessage(final String msg)
	{
		this.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
            	if (pd != null)
            		if (pd.isShowing())
        				pd.setMessage(msg);
            }
		});
	}
	/**
	 * Called only by the watchdog when it gives up. It closes the progress dialog and tells the
	 * user the adapter did not respond.
	 */
	private void progressDialogDismiss()
	{
		this.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
            	if (pd != null)
            		if (pd.isShowing())
        				pd.dismiss();
            	Utils.showMessage(ShowErrorsActivity.this, ShowErrorsActivity.this.getString(R.string.dallevan_not_respond), "EvneVel");
            }
		});
	}
	/**
	 * Runs on the UI thread because it touches the adapter and the dialog. datas3 is rebuilt from
	 * pids, and each value is also saved as a CPID for the current service. Status 8 and the
	 * cancel then end the watchdog.
	 */
	private void onFinishGetPIDs()
	{
		this.runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run()
	        {
				datas3.clear();

				if (Global.business() == null)
					return;
				if (Global.business().currentService == null)
					return;

				CPID pid;
				
				try
				{
					for (PID p : pids)
					{
						// The value is shown as Double.toString formats it, so a reading of 2500
						// with units rpm appears as "2500.0 rpm".
						datas3.add(new MultiLineListviewItem2(p.getName(), Double.toString(p.getValue()) + " " + p.getUnits()));
						
						pid = new CPID();
						pid.idService = Global.business().currentService.id;
						pid.description = p.getName();
						pid.value = Double.toString(p.getValue());
						pid.units = p.getUnits();
						Global.business().addPid(pid);
					}
					lwAdapter3.notifyDataSetChanged();
					lwDatas3.invalidateViews();
					if (pd != null)
						if (pd.isShowing())
							pd.dismiss();
					diagnosticStatus = 8;
					twd.cancel(true);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
	        }
		});
	}
	/**
	 * Called from Task1 on a worker thread. Descriptions are fetched there first, one per code and
	 * in the same order, so descriptions.get(i) matches errors.get(i). The rows, the errores
	 * entries and the stored records are then built on the UI thread.
	 */
	private void pintaErrors1(final List<String> errors)
	{
        if (Global.business() == null)
            return;

        if (Global.business().currentService == null)
            return;

        this.errores.clear();

		final List<String> descriptions = new ArrayList<String>();
		for (String s : errors)
		{
			try
			{
                // Without a connection, the placeholder text is added instead of calling the web
                // service, so there is still one description per code.
                if (Global.business().isConnected())
                {
                    Log.write(this.getThis(), "Obteniendo la descripcion del error " + s + "...");
                    descriptions.add(Global.ws().getErrorCodeDescription(s));
                    Log.write(this.getThis(), "Obtenida la descripcion del error " + s + "...");
                }
                else
                    descriptions.add(this.getString(R.string.dallevan_description_not_available));
			}
			catch (Exception ex)
			{
                Log.write(this.getThis(), "Error obteniendo la descripcion del error " + s + "...");
                Log.write(this.getThis(), ex.getMessage());
				descriptions.add(this.getString(R.string.dallevan_description_not_available));
				Log.write(this.getThis(), ex);
			}
            Log.write(this.getThis(), "Fin del proceso de obtencion de descripciones...");
		}

		this.runOnUiThread(() -> {
            // A reply that is only "NO DATA" is treated as no codes. It becomes an empty list, and
            // the "no errors" row is shown.
            if (errors.size() == 1)
                if (errors.get(0).equals("NO DATA"))
                    errors.clear();

            datas.clear();

            int i = 0;
            Log.write(getThis(), "Pintando los errores antes de borrado en la lista...");
            for (String s : errors) {
                // Each errores entry is "code;description", and onItemClick finds it by its row's
                // code.
                errores.add(s + ";" + descriptions.get(i));
                // Only the first ';'-separated field of the description is shown. A description
                // without ';' is shown whole.
                datas.add(new MultiLineListviewItem3(s, descriptions.get(i).split(";")[0], true));
                dbError = new COBDError();
                dbError.idService = Global.business().currentService.id;
                dbError.code = s;
                dbError.description = descriptions.get(i);
                // Codes read before the erase are stored with fixed true and afterErase false.
                // pintaErrors2, 3 and 4 store the other three combinations of these flags.
                dbError.fixed = true;
                dbError.afterErase = false;
                Global.business().addError(dbError);
                i++;
            }
            if (errors.size() == 0)
                datas.add(new MultiLineListviewItem3("", getString(R.string.dallevan_no_errors), true));

            lwAdapter.notifyDataSetChanged();
            lwDatas.invalidateViews();
        });

	}
	/**
	 * Works like pintaErrors1, but appends to the first list and to errores without clearing them,
	 * and stores records with fixed false. Task2 passes it an empty list, so in this run it only
	 * refreshes the first list.
	 */
	private void pintaErrors2(final List<String> errors)
	{
        if (Global.business() == null)
            return;

        if (Global.business().currentService == null)
            return;

		final List<String> descriptions = new ArrayList<String>();
		for (String s : errors)
		{
			try
			{
                if (Global.business().isConnected())
                {
                    Log.write(this.getThis(), "Obteniendo la descripcion del error " + s + "...");
                    descriptions.add(Global.ws().getErrorCodeDescription(s));
                    Log.write(this.getThis(), "Obtenida la descripcion del error " + s + "...");
                }
			}
			catch (Exception ex)
			{
				descriptions.add(this.getString(R.string.dallevan_description_not_available));
				Log.write(this.getThis(), "Error obteniendo la descripcion del error " + s + "...");
                Log.write(this.getThis(), ex.getMessage());
				Log.write(this.getThis(), ex);
			}
		}

		this.runOnUiThread(() -> {
            if (errors.size() == 1)
                if (errors.get(0).equals("NO DATA"))
                    errors.clear();

            int i = 0;
            Log.write(getThis(), "Pintando los errores despues de borrado en la lista...");
            for (String s : errors) {
                errores.add(s + ";" + descriptions.get(i));
                datas.add(new MultiLineListviewItem3(s, descriptions.get(i).split(";")[0], false));
                dbError = new COBDError();
                dbError.idService = Global.business().currentService.id;
                dbError.code = s;
                dbError.description = descriptions.get(i);
                dbError.fixed = false;
                dbError.afterErase = false;
                Global.business().addError(dbError);
                i++;
            }
            lwAdapter.notifyDataSetChanged();
            lwDatas.invalidateViews();
        });
	}
	/**
	 * Shows the codes read after the erase in the second list and decides the verdict. A
	 * description containing ';' is read as text;x;repair;in-situ, so it needs at least four
	 * fields. Its third and fourth fields set repair and insitu.
	 */
	private void pintaErrors3(final List<String> errors)
	{
        if (Global.business() == null)
            return;

        if (Global.business().currentService == null)
            return;

		final List<String> descriptions = new ArrayList<String>();
		for (String s : errors)
		{
			try
			{
                if (Global.business().isConnected())
                    descriptions.add(Global.ws().getErrorCodeDescription(s));
                else
                    descriptions.add(this.getString(R.string.dallevan_description_not_available));
			}
			catch (Exception ex)
			{
				descriptions.add(this.getString(R.string.dallevan_description_not_available));
				Log.write(this.getThis(), ex);
			}
		}

		this.runOnUiThread(new Runnable()
		{
			public void run() 
			{
		    	ShowErrorsActivity.this.errores2.clear();
		    	
	            if (errors.size() == 1)
	                if (errors.get(0).equals("NO DATA"))
	                    errors.clear();

				datas2.clear();

				// Both flags are reset on each call. repair starts false and becomes true if any
				// code has "1" at index 2. insitu starts true and stays true only if every code
				// has "1" at index 3.
				ShowErrorsActivity.this.repair = false;
				ShowErrorsActivity.this.insitu = true;

				int i = 0;
				for (String s : errors)
				{
					try
					{
                        if (Global.business().isConnected())
                        {
                            Global.ws().getErrorCodeDescription(s);
                        }
					}
					catch (Exception ex2)
					{
						Log.write(ShowErrorsActivity.this.getThis(), ex2);
					}
						
					// A description without ';' is shown whole. It adds no errores2 entry and
					// leaves the flags unchanged, so it cannot open the detail screen and does not
					// count toward the verdict.
					if (descriptions.get(i).contains(";"))
					{
						ShowErrorsActivity.this.errores2.add(s + ";" + descriptions.get(i));
						datas2.add(new MultiLineListviewItem3(s, descriptions.get(i).split(";")[0], true));

						// For example, "A;x;1;1" followed by "B;y;0;0" leaves repair true, set by
						// the first code, and insitu false, cleared by the second, which selects
						// D2 below.
						if (!ShowErrorsActivity.this.repair)
							ShowErrorsActivity.this.repair = "1".equals(descriptions.get(i).split(";")[2]);
						
						if (ShowErrorsActivity.this.insitu)
							ShowErrorsActivity.this.insitu = "1".equals(descriptions.get(i).split(";")[3]);
					}
					else
					{
						datas2.add(new MultiLineListviewItem3(s, descriptions.get(i), true));
					}
					ShowErrorsActivity.this.dbError = new COBDError();
					ShowErrorsActivity.this.dbError.idService = Global.business().currentService.id;
					ShowErrorsActivity.this.dbError.code = s;
					ShowErrorsActivity.this.dbError.description = descriptions.get(i);
					ShowErrorsActivity.this.dbError.fixed = true;
					ShowErrorsActivity.this.dbError.afterErase = true;
					Global.business().addError(ShowErrorsActivity.this.dbError);
					i++;
				}
				
				TextView lblContinuar = (TextView) ShowErrorsActivity.this.findViewById(R.id.lblContinuar);
				
				int count = ShowErrorsActivity.this.errores2.size();
				// With no counted codes after the erase, the label says no repair is needed if
				// codes were found before the erase, and is hidden if there were none. This branch
				// sets no result code, so the D8 written by Task1 stands.
				if (count == 0)
				{
					datas2.add(new MultiLineListviewItem3("", getString(R.string.dallevan_no_errors), true));
					
					if (ShowErrorsActivity.this.errores.size() > 0)
					{
						lblContinuar.setText("La aver\u00eda NO requiere reparaci\u00f3n para poder continuar la marcha del veh\u00edculo.");
						lblContinuar.setVisibility(View.VISIBLE);
					}
					else
					{
						lblContinuar.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					//
					// En funci\u00f3n de la bandera repair y de la bandera insitu diremos un mensaje diferente...
					//
					String txt = "";
					// Each combination of flags writes a result code: repair with in-situ gives
					// D5, repair without in-situ gives D2, no repair with in-situ gives D5, and
					// neither gives D8.
					if (ShowErrorsActivity.this.repair && ShowErrorsActivity.this.insitu)
					{
						ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D5");
						txt = "La aver\u00eda requiere reparaci\u00f3n para poder continuar la marcha del veh\u00edculo y es posible la reparaci\u00f3n in-situ.";
					}
					else if (ShowErrorsActivity.this.repair && !ShowErrorsActivity.this.insitu)
					{
						ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D2");
						txt = "La aver\u00eda requiere reparaci\u00f3n para poder continuar la marcha del veh\u00edculo pero NO es posible la reparaci\u00f3n in-situ. Traslade el veh\u00edculo al taller m\u00e1s cercano.";
					}
					else if (!ShowErrorsActivity.this.repair && ShowErrorsActivity.this.insitu)
					{
						ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D5");
						txt = "La aver\u00eda NO requiere reparaci\u00f3n para poder continuar la marcha del veh\u00edculo pero es posible su reparaci\u00f3n in-situ.";
					}
					else if (!ShowErrorsActivity.this.repair && !ShowErrorsActivity.this.insitu)
					{
						ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D8");
						txt = "La aver\u00eda NO requiere reparaci\u00f3n para poder continuar la marcha del veh\u00edculo y NO es posible su reparaci\u00f3n in-situ. Puede continuar el viaje pero se recomienda acudir al taller lo antes posible.";
					}

					lblContinuar.setVisibility(View.VISIBLE);
					lblContinuar.setText(txt);
				}
				
				lwAdapter2.notifyDataSetChanged();
				lwDatas2.invalidateViews();
	        }
		});
	}
	/**
	 * Appends to the second list and to errores2 without clearing them, and stores records with
	 * fixed false and afterErase true. Task4 passes it an empty list, so in this run it only
	 * refreshes the second list.
	 */
	private void pintaErrors4(final List<String> errors)
	{
        if (Global.business() == null)
            return;

        if (Global.business().currentService == null)
            return;

		final List<String> descriptions = new ArrayList<String>();
		for (String s : errors)
		{
			try
			{
                if (Global.business().isConnected())
                    descriptions.add(Global.ws().getErrorCodeDescription(s));
			}
			catch (Exception ex)
			{
				descriptions.add(this.getString(R.string.dallevan_description_not_available));
			    Log.write(this.getThis(), ex);
			}
		}

		this.runOnUiThread(new Runnable()
		{
			public void run() 
			{
		    	if (errors.size() == 1)
		    		if (errors.get(0).equals("NO DATA"))
		    			errors.clear();
		    	
				int i = 0;
				for (String s : errors)
				{
					try
					{
                        if (Global.business().isConnected())
                        {
                            Global.ws().getErrorCodeDescription(s);
                        }
					}
					catch (Exception ex2)
					{
						Log.write(ShowErrorsActivity.this.getThis(), ex2);
					}
					ShowErrorsActivity.this.errores2.add(s + ";" + descriptions.get(i));
					datas2.add(new MultiLineListviewItem3(s, descriptions.get(i).split(";")[0], false));
					ShowErrorsActivity.this.dbError = new COBDError();
					ShowErrorsActivity.this.dbError.idService = Global.business().currentService.id;
					ShowErrorsActivity.this.dbError.code = s;
					ShowErrorsActivity.this.dbError.description = descriptions.get(i);
					ShowErrorsActivity.this.dbError.fixed = false;
					ShowErrorsActivity.this.dbError.afterErase = true;
					Global.business().addError(ShowErrorsActivity.this.dbError);
					i++;
				}
				lwAdapter2.notifyDataSetChanged();
				lwDatas2.invalidateViews();
		    }
		});
	}

	/**
	 * Called by the adapter, or by TaskInitialize with -1, possibly on a worker thread. Statuses
	 * -1, 0 and 3 all end the diagnosis with D2: the dialog is closed, the watchdog is cancelled
	 * and a message is shown. Any other status is only logged.
	 */
	@Override
	public void OnELMStatusChanged(int status)
	{
		try
		{
			Log.write(this.getThis(), "Recibido el cambio de estado del ELM a " + status + " ...");
			// -1 shows the not-connected message; 0 and 3 both show the not-responding message.
			if (status == -1)
			{
				//
				// No existen datos, o bien no se comunica con el ELM.
				//
				ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D2");
				if (this.pd != null)
					if (this.pd.isShowing())
						this.pd.dismiss();
				// diagnosticStatus is not set to 8 here. The cancel alone ends the watchdog.
				this.twd.cancel(true);
				ShowMessage(ShowErrorsActivity.this.getString(R.string.dallevan_not_conected));
			}
			else if (status == 0)
			{
				//
				// No responde a los comandos.
				//
				ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D2");
				if (this.pd != null)
					if (this.pd.isShowing())
						this.pd.dismiss();
				this.twd.cancel(true);
				ShowMessage(ShowErrorsActivity.this.getString(R.string.dallevan_not_respond));
			}
			else if (status == 3)
			{
				//
				// En caso de que se haya producido un timeout...
				// Lo gestionamos como una desconexi\u00f3n...
				//
				ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D2");
				if (this.pd != null)
					if (this.pd.isShowing())
						this.pd.dismiss();
				this.twd.cancel(true);
				ShowMessage(ShowErrorsActivity.this.getString(R.string.dallevan_not_respond));
			}
		}
		catch(Exception ex)
		{
			Log.write(this.getThis(),  "Error al cambiar el estado del ELM para iniciar la diagnosis...");
			Log.write(this.getThis(),  ex.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		// Closes the dialog if it is still showing so it does not outlive the activity window, stops
		// the connection attempts, and releases the ELM as onClickReturn does.
		super.onDestroy();
		if (this.pd != null)
			if (this.pd.isShowing())
				this.pd.dismiss();
		this.tini.cancel(true);
		if (this.elm != null)
		{
			this.twd.cancel(true);
			this.elm.Finalize(this.getThis());
			this.elm = null;
		}
	}
	
	//
	// public events
	//
	public void onClickReturn(View view)
	{
		// The adapter is released only if it is still held. If the watchdog or onDestroy has
		// already finalized it, elm is null and only finish runs.
		if (this.elm != null)
		{
			this.twd.cancel(true);
			this.elm.Finalize(this.getThis());
			this.elm = null;
		}
		this.finish();
	}

    /**
     * Asks for confirmation first. The No button does nothing, and the dialog cannot be dismissed
     * any other way.
     */
    public void onClickDeleteErrors(View view)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(this.getString(R.string.dallevan_question_remove_errors))
    	       .setTitle("EvneVel")
    	       .setCancelable(false)
    	       .setPositiveButton(this.getString(R.string.yes),
    	           new DialogInterface.OnClickListener() 
    	           {
    	               public void onClick(DialogInterface dialog, int id)
    	               {
    	            	   // On Yes the adapter is told to erase its codes, and the first list is
    	            	   // emptied on screen.
    	            	   elm.deleteErrors(getThis());
    	            	   datas.clear();
    	            	   lwAdapter.notifyDataSetChanged();
    	       				lwDatas.invalidateViews();
    	               }
    	           })
    	       .setNegativeButton(this.getString(R.string.no),
    	           new DialogInterface.OnClickListener() 
    	           {
    	               public void onClick(DialogInterface dialog, int id) 
    	               {
    	               }
    	           });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * The two address fields must match before TaskSend starts. TaskSend reports the outcome, and
     * the catch here covers only a failure to start it.
     */
    public void onClickSend(View view)
    {
		EditText txtEmail1=(EditText)this.findViewById(R.id.txtEmail1);
		EditText txtEmail2=(EditText)this.findViewById(R.id.txtEmail2);

		// The comparison is exact string equality, with no trimming or case folding.
		if (!txtEmail1.getText().toString().equals(txtEmail2.getText().toString()))
		{
			Utils.showMessage(this, this.getString(R.string.mail_not_equals), "EvneVel");
			return;
		}
		
		try
		{
			this.email = txtEmail1.getText().toString();
			new TaskSend().execute();
		}
		catch (Exception ex)
		{
			Utils.showMessage(this, this.getString(R.string.mail_error_send), "EvneVel");
		}
    }

	//
	// Helpers
	//
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		// Only lwDatas carries tag "1". Any other list, here lwDatas2, is treated as the second
		// list.
		int tag = parent.getTag().toString().equals("1") ? 1 : 2;
		
		// The "no errors" row, and in the second list a code whose description has no ';', have no
		// entry, so the entry is found by the row's code rather than by its position.
		String code = ((MultiLineListviewItem3) parent.getItemAtPosition(position)).getText1();
		String s = null;
		// The loop keeps the last match, so if a code appears twice the later entry is used.
		for (String e : (tag == 1 ? this.errores : this.errores2))
			if (e.startsWith(code + ";"))
				s = e;
		if (s == null)
			return;
		
		// The whole "code;description" string is passed through Global.instance.error, because the
		// Intent carries no extras.
		Global.instance.error = s;
		Intent my = new Intent(this, ErrorActivity.class);
		startActivity(my);
	}	
	//
	// Tasks
	//
	private class TaskSend extends AsyncTask
	{
		/**
		 * Sends the stored diagnosis of the current service to the given address off the UI
		 * thread; mailsent carries the outcome to onPostExecute. Without a current service it
		 * returns early and leaves mailsent unchanged, so the message follows its previous value,
		 * which is false on first use.
		 */
		@Override
	    protected Object doInBackground(Object... params) 
	    {
	        try
	        {
                if (Global.business() == null)
                    return null;
                if (Global.business().currentService == null)
                    return null;
				Global.business().sendDiagnostic(ShowErrorsActivity.this.getThis(), Global.business().currentService.id, ShowErrorsActivity.this.email);
				ShowErrorsActivity.this.mailsent = true;
			}
	        catch (Exception ex)
	        {
	        	Log.write(ShowErrorsActivity.this.getThis(), ex);
	        	ShowErrorsActivity.this.mailsent = false;
			}
	        
	        return null;
	    }
	    
		@Override
	    protected void onPostExecute(Object result) 
	    {
			if (ShowErrorsActivity.this.mailsent)
				Utils.showMessage(ShowErrorsActivity.this, ShowErrorsActivity.this.getString(R.string.mail_ok), "EvneVel");
			else	
				Utils.showMessage(ShowErrorsActivity.this, ShowErrorsActivity.this.getString(R.string.mail_error_send), "EvneVel");
		}		
	}

	/**
	 * Last stage. It sets status 7 and then 8 and cancels the watchdog, so the watchdog returns
	 * without running its timeout cleanup.
	 */
	private class Task6 extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				ShowErrorsActivity.this.diagnosticStatus = 7;
				if (ShowErrorsActivity.this.pd != null)
					if (ShowErrorsActivity.this.pd.isShowing())
						ShowErrorsActivity.this.pd.dismiss();
				ShowErrorsActivity.this.diagnosticStatus = 8;
				ShowErrorsActivity.this.twd.cancel(true);
				Log.write(ShowErrorsActivity.this.getThis(), "Fin del proceso de diagnosis...");
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 6...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
		}
	}

	/**
	 * Stage 4. The erase command is sent from onPostExecute before Task3 reads the codes again. If
	 * elm is already null the erase is skipped, Task3 still starts, and its own null check skips
	 * the read.
	 */
	private class Task5 extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				ShowErrorsActivity.this.diagnosticStatus = 4;
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 5...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			try
			{
				if (ShowErrorsActivity.this.elm != null)
				{
					if (ShowErrorsActivity.this.pd != null)
						if (ShowErrorsActivity.this.pd.isShowing())
							ShowErrorsActivity.this.pd.setMessage(ShowErrorsActivity.this.getString(R.string.dallevan_reading_after));
					Log.write(ShowErrorsActivity.this.getThis(), "Eliminando los errores del ELM...");
					ShowErrorsActivity.this.elm.deleteErrors(ShowErrorsActivity.this.getThis());
				}

				Task3 task3 = new Task3();
				task3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), ex);
			}
		}
	}

	/**
	 * Stage 6. pintaErrors4 gets an empty list, then Task6 ends the run.
	 */
	private class Task4 extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				ShowErrorsActivity.this.diagnosticStatus = 6;
				List<String> errors = new ArrayList<String>();
				if (ShowErrorsActivity.this.elm != null)
				{
					//
					// No se leen errores enmarcados...
					//
					ShowErrorsActivity.this.pintaErrors4(errors);
				}
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 4...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			Task6 task6 = new Task6();
			task6.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}

	/**
	 * Stage 5. It reads the codes again after the erase and hands them to pintaErrors3, which sets
	 * the verdict. Task4 follows even if the read fails, because exceptions are only logged and
	 * onPostExecute always continues the chain.
	 */
	private class Task3 extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				ShowErrorsActivity.this.diagnosticStatus = 5;
				List<String> errors = new ArrayList<String>();
				if (ShowErrorsActivity.this.elm != null)
				{
					Log.write(ShowErrorsActivity.this.getThis(), "Leyendo errores despues de borrado...");
					errors = ShowErrorsActivity.this.elm.getErrorCodes(ShowErrorsActivity.this.getThis());
					ShowErrorsActivity.this.pintaErrors3(errors);
				}
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 3...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			Task4 task4 = new Task4();
			task4.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}

	/**
	 * Stage 3. errors stays empty, so the log line always reports 0 and pintaErrors2 adds no
	 * codes; the chain then moves on to the erase in Task5.
	 */
	private class Task2 extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				ShowErrorsActivity.this.diagnosticStatus = 3;
				List<String> errors = new ArrayList<String>();
				if (ShowErrorsActivity.this.elm != null)
				{
					Log.write(ShowErrorsActivity.this.getThis(), "Leidos " + errors.size() + " despues de borrado...");
					ShowErrorsActivity.this.pintaErrors2(errors);
				}
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 2...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			Task5 task5 = new Task5();
			task5.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}

	/**
	 * First read of the stored codes. Status 2 is set only when the chain continues; otherwise the
	 * run ends here.
	 */
	private class Task1 extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				if (ShowErrorsActivity.this.elm != null)
				{
					ShowErrorsActivity.this.continuar = true;
					//
					// Debemos obtener los errores de primeras...
					//
					Log.write(ShowErrorsActivity.this.getThis(), "Leyendo errores antes de borrado...");
					List<String> errors = ShowErrorsActivity.this.elm.getErrorCodes(ShowErrorsActivity.this.getThis());
					Log.write(ShowErrorsActivity.this.getThis(), "Leidos " + errors.size() + " antes de borrado...");
					// pintaErrors1 gets a copy: it drops a "NO DATA" reply from its list on the UI
					// thread, while this thread reads the codes.
					ShowErrorsActivity.this.pintaErrors1(new ArrayList<String>(errors));
					// An empty reply, or one whose first entry is "NO DATA", leaves nothing to
					// erase, so onPostExecute ends the run with D3.
					if (errors.size() == 0 || errors.get(0).equals("NO DATA"))
						ShowErrorsActivity.this.continuar = false;
				}
				else
				{
					Log.write(ShowErrorsActivity.this.getThis(), "ELM null ...");
				}
			}
			catch (Exception ex)
			{
				Log.write(ShowErrorsActivity.this.getThis(), "Error en Task 1...");
				Log.write(ShowErrorsActivity.this.getThis(), ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			if (ShowErrorsActivity.this.continuar)
			{
				// D8 is the provisional result. pintaErrors3 replaces it when codes with a
				// four-field description remain after the erase.
				ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D8");
				Log.write(ShowErrorsActivity.this.getThis(), "Continua con el proceso...");
				ShowErrorsActivity.this.diagnosticStatus = 2;
				Task2 task2 = new Task2();
				task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
			else
			{
				// With nothing found, one record with an empty code and a four-field description
				// is stored as the result of the run.
				ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D3");
				Log.write(ShowErrorsActivity.this.getThis(), "Termina el proceso al no encontrar errores...");
				//
				// TERMINAR EL PROCESO AL NO HABER ERRORES...
				//
                if (Global.business() == null)
                    return;
                // Without a current service it returns before closing the dialog or stopping the
                // watchdog, which then ends the session when its time runs out.
                if (Global.business().currentService == null)
                    return;

				ShowErrorsActivity.this.dbError = new COBDError();
				ShowErrorsActivity.this.dbError.idService = Global.business().currentService.id;
				ShowErrorsActivity.this.dbError.code = "";
				ShowErrorsActivity.this.dbError.description = "NO SE ENCONTRARON ERRORES;;1;0";
				ShowErrorsActivity.this.dbError.fixed = true;
				ShowErrorsActivity.this.dbError.afterErase = false;
				Global.business().addError(ShowErrorsActivity.this.dbError);

				if (ShowErrorsActivity.this.pd != null)
					if (ShowErrorsActivity.this.pd.isShowing())
						ShowErrorsActivity.this.pd.dismiss();
				// Status 8 is set before cancelling the watchdog, so its loop returns at its next
				// check.
				ShowErrorsActivity.this.diagnosticStatus = 8;
				ShowErrorsActivity.this.twd.cancel(true);
			}
		}
	}

	/**
	 * Creates the adapter object and registers this activity as its listener before any connect,
	 * so status changes during Initialize reach OnELMStatusChanged. It makes up to 3 attempts and
	 * sleeps 2 seconds after each failure, so three failures cost three tries plus 6 seconds of
	 * pauses before -1 is raised.
	 */
	private class TaskInitialize extends AsyncTask<Boolean, Boolean, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... objetos)
        {
        	ShowErrorsActivity.this.intentos = 0;
        	ShowErrorsActivity.this.elm = new ELM327();
        	ShowErrorsActivity.this.elm.addListener(ShowErrorsActivity.this);
        	boolean conectado = false;
        	// The loop also stops when the task is cancelled by the watchdog or onDestroy.
        	// cancel(true) interrupts a running sleep, and the loop condition then ends the loop.
        	while (ShowErrorsActivity.this.intentos < 3 && !this.isCancelled())
        	{
        		ShowErrorsActivity.this.intentos ++;
        		conectado = ShowErrorsActivity.this.connect();
        		if (conectado)
            	{
            		//
            		// Lanzar la diagnosis...
            		//
        			ShowErrorsActivity.this.diagnosticStatus = 1;
        			ShowErrorsActivity.this.intentos = 0;
    				Log.write(ShowErrorsActivity.this.getThis(), "Lanzando task 1...");
    				ShowErrorsActivity.this.progressDialogShowMessage(ShowErrorsActivity.this.getString(R.string.dallevan_reading_before));
            		break;
            	}
            	else
            	{
            		try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
            	}
        	}
        	// A cancelled task does not raise -1, because the cancel already came from a path that
        	// ends the session.
        	if (!conectado && !this.isCancelled())
        	{
        		ShowErrorsActivity.this.intentos = 0;
        		ShowErrorsActivity.this.OnELMStatusChanged(-1);
        	}
    	
        	return conectado;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so Task1
         * starts only after a successful connect that was not cancelled.
         */
        protected void onPostExecute(Boolean conectado)
        {
			if (conectado)
			{
				Task1 task1 = new Task1();
				task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
        }
    }

	private class TaskWatchDog extends AsyncTask
	{
		/**
		 * Polls once a second for up to 200 seconds. i counts seconds since the watchdog started,
		 * not since the current stage began, so a run that reaches stage 5 after 100 seconds has
		 * 20 seconds left.
		 */
		@Override
	    protected Object doInBackground(Object... params) 
	    {
			//
			// Controlar las esperas...
			//
			for (int i = 0; i < 200; i++)
			{
				// Status 8 or a cancel is checked first and returns at once, so a finished or left
				// diagnosis skips the timeout handling below and keeps its result code.
				if (ShowErrorsActivity.this.diagnosticStatus == 8 || this.isCancelled())
					return null;
				else if (ShowErrorsActivity.this.diagnosticStatus == 7 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 6 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 5 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 4 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 3 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 2 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 1 && i >= 120)
				{
					break;
				}
				else if (ShowErrorsActivity.this.diagnosticStatus == 0 && i >= 60)
				{
					// Connecting is allowed 60 seconds. TaskInitialize raises -1 after its third
					// failed attempt, and OnELMStatusChanged then cancels this task.
					break;
				}
				// cancel(true) interrupts the current sleep. The InterruptedException is caught, and
				// the loop ends at its next check.
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			//
			// Fin del task...
			//
			ShowErrorsActivity.this.setResultadoUltimaDiagnosis("D2");
			ShowErrorsActivity.this.tini.cancel(true);
			if (ShowErrorsActivity.this.elm != null)
			{
	    		ShowErrorsActivity.this.elm.Finalize(ShowErrorsActivity.this.getThis());
	    		ShowErrorsActivity.this.elm = null;
			}
			ShowErrorsActivity.this.progressDialogDismiss();

	        return null;
	    }
	    @Override
	    protected void onPostExecute(Object result) 
	    {
		}
	}
}
