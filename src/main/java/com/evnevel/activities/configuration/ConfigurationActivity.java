/*
 * Lets the user view and change app settings. onCreate copies values from Global.business() and
 * Global.instance.preferences into checkboxes, radio buttons and labels, and each click handler
 * writes its control's new state straight back, so there is no separate save step. The
 * notification sound is chosen through a dialog and then the system ringtone picker, whose result
 * returns in onActivityResult. The update check runs on a TaskUpdate background thread and posts
 * its dialog back to the UI thread, and on API 23 and later the system write-settings screen may
 * be opened.
 */
package com.evnevel.activities.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Device;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

public class ConfigurationActivity extends EfiActivity {

	/**
	 * Request code that onActivityResult matches to the ringtone picker started by
	 * openRingtonePicker2. It must differ from the write-settings code below so the two results
	 * can be told apart.
	 */
	private static int RINGTONE_PICKER_REQ_CODE = 202;
	/**
	 * Request code for the system write-settings screen. onActivityResult has no branch for it, so
	 * that result is ignored.
	 */
	private static int WRITTING_PERMIS_REQ_CODE = 201;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a business object nothing below runs: no widget is filled from stored state and
		// no permission screen is opened.
		if (Global.business() == null) {
			return;
		}

		((CheckBox) findViewById(R.id.chkGpsActive)).setChecked(Global.business().getGpsActive());
		((CheckBox) findViewById(R.id.chkConfirmationLocationActive)).setChecked(Global.instance.preferences.isStateConfirmActive());
		((CheckBox) findViewById(R.id.chkTrackingActive)).setChecked(Global.instance.preferences.isTrackingActive());
		((CheckBox) findViewById(R.id.chkSoundActive)).setChecked(Global.instance.preferences.isSoundActive());
		((CheckBox) findViewById(R.id.chkControlVoice)).setChecked(Global.instance.preferences.isVoiceControlActive());
		((CheckBox) findViewById(R.id.chkConnectionAlert)).setChecked(Global.instance.preferences.isConnectionAlertActive());
		((CheckBox) findViewById(R.id.chkServiceAlarm)).setChecked(Global.instance.preferences.isServiceAlarmActive());
		((TextView) findViewById(R.id.lblImei)).setText(((Global.business().getDeviceId().length() == 15) ? "IMEI: " : "ID: ") + Global.business().getDeviceId());
		((TextView) findViewById(R.id.lblVersion)).setText("Software Version: " + Utils.getSoftwareVersion(getThis()) + " " + Global.serverConfig().trainningTag);

		((TextView) findViewById(R.id.lblSOVersion)).setText("SO Version: " + Build.VERSION.RELEASE);

		((TextView) findViewById(R.id.lblApplicationId)).setText("App Id: evnevel.com");

		((TextView) findViewById(R.id.lblGrua)).setText(this.getString(R.string.lblGruaAsignada) + Global.business().getTowTruck());
		((TextView) findViewById(R.id.lblGruista)).setText(this.getString(R.string.lblConductorAsignado) + Global.business().getDriver());
		((Button) findViewById(R.id.btnHorario)).setVisibility(View.GONE);
		
		// The three photo-upload radios mirror two stored flags. "Nunca" is checked only when both
		// the always flag and the Wi-Fi flag are false.
		RadioButton rbNunca = (RadioButton) findViewById(R.id.radioButtonAutoUploadNunca);
		RadioButton rbSoloWifi = (RadioButton) findViewById(R.id.radioButtonAutoUploadWifi);
		RadioButton rbSiempre = (RadioButton) findViewById(R.id.radioButtonAutoUploadSiempre);
		
		rbNunca.setChecked (!Global.instance.preferences.isPhotoUploadAlways() && !Global.instance.preferences.isPhotoUploadWifi());
		rbSoloWifi.setChecked (Global.instance.preferences.isPhotoUploadWifi());
		rbSiempre.setChecked (Global.instance.preferences.isPhotoUploadAlways());

		// The stored navigator is tested in the order Google Maps, TomTom, Sygic. When none of
		// them is set, the else branch checks TomTom as the fallback.
		if (Global.instance.preferences.isGoogleMapsNavigator ()) { 
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setChecked(true);
			((RadioButton) findViewById(R.id.rdTomtom)).setChecked(false);
			((RadioButton) findViewById(R.id.rdbSygic)).setChecked(false);
		} else if (Global.instance.preferences.isTomTomNavigator ()) { 
			((RadioButton) findViewById(R.id.rdTomtom)).setChecked(true);
			((RadioButton) findViewById(R.id.rdbSygic)).setChecked(false);
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setChecked(false);
		} else if (Global.instance.preferences.isSygicNavigator ()) { 
			((RadioButton) findViewById(R.id.rdTomtom)).setChecked(false);
			((RadioButton) findViewById(R.id.rdbSygic)).setChecked(true);
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setChecked(false);
		} else {
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setChecked(false);
			((RadioButton) findViewById(R.id.rdTomtom)).setChecked(true);
			((RadioButton) findViewById(R.id.rdbSygic)).setChecked(false);
		}
		
		// On a TomTom device the screen is locked to landscape, TomTom is checked, and the other
		// two choices are hidden with INVISIBLE, which keeps their space in the layout. Only the
		// radio changes here; the stored navigator is not rewritten.
		if (Device.getIsTomTomDevice ()) { 
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			((RadioButton) findViewById(R.id.rdTomtom)).setChecked(true);
			((RadioButton) findViewById(R.id.rdbSygic)).setVisibility(View.INVISIBLE);
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setVisibility(View.INVISIBLE);
		} else {  
			// Other devices are locked to portrait unless Utils.isTablet reports a tablet, and
			// both alternative navigators are made visible again.
			if (!Utils.isTablet (this)) { 
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			((RadioButton) findViewById(R.id.rdbSygic)).setVisibility(View.VISIBLE);
			((RadioButton) findViewById(R.id.rdbGoogleMaps)).setVisibility(View.VISIBLE);
		}
		
		// Settings.System.canWrite exists only from API 23, so older devices skip both the check
		// and the request.
		if (Build.VERSION.SDK_INT >= 23) {
			// Ask for the write settings permission if we don't have it yet
			boolean canWrite = Settings.System.canWrite(this);
			if (!canWrite) { 
				// Opens the system screen where the user lets this package modify system settings.
				// The package data URI makes the screen open on this app's own entry.
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult( intent, WRITTING_PERMIS_REQ_CODE);
			}
		}
	}


	/**
	 * Stores the new GPS state through the business object and shows the gps_desactivate_advice
	 * message when GPS was just turned off.
	 */
	public void onGpsActiveClick(View targetView) {
		try {
			CheckBox chkGpsActive = (CheckBox) targetView;
			boolean gpsActive = chkGpsActive.isChecked();
			Global.business().setGpsActive(this,gpsActive);

			//Desactivar gps
			if (!chkGpsActive.isChecked()) { 
				Utils.showMessage(this, this.getString(R.string.gps_desactivate_advice),"EvneVel");	
			}
		} catch (Exception e) { 
			// Any failure is logged and swallowed, so the checkbox keeps its new tick even if the
			// business call threw.
			Log.write(getThis(), e);
		}
	}

	/**
	 * Each navigator handler writes the preference only when its radio is now checked. Of the
	 * three, only the Google Maps handler also shows an advice message.
	 */
	public void onTomTomClick(View targetView) {
		if (((RadioButton) targetView).isChecked()) { 
			Global.instance.preferences.setTomTomNavigator ();
		}
	}
	
	public void onGoogleMapsClick(View targetView) {
		if (((RadioButton) targetView).isChecked()) { 
			Global.instance.preferences.setGoogleMapsNavigator ();
			Utils.showMessage(this, this.getString(R.string.googlemapsadvice),"EvneVel");
		}
	}
	
	public void onSygicClick(View targetView) {
		if (((RadioButton) targetView).isChecked()) { 
			Global.instance.preferences.setSygicNavigator ();
		}
	}
	
	
	public void onClickHorario(View view) { 
		Intent i = new Intent (this, TimeTableActivity.class);
		startActivity(i);
	}
	
	public void onClickAcercaDe(View view) {
		Intent i = new Intent (this, AboutActivity.class);
		startActivity(i);
	}
	
	public void onClickAltaDispositivo(View view) {
		Intent i = new Intent (this, AddDeviceActivity.class);
		startActivity(i);
	}
	
	public void onClickAsignarDispositivo(View view) {
		Intent i = new Intent (this, AssignDeviceActivity.class);
		startActivity(i);
	}
	
	/**
	 * Copies the tick straight into the state-confirmation preference. Like the connection-alert,
	 * sound, tracking and service-alarm handlers, it has no other effect.
	 */
	public void onConfirmationLocationActiveClick(View targetView) {
		CheckBox chkConfirmationLoocationActive = (CheckBox) targetView;
		Global.instance.preferences.setStateConfirm(chkConfirmationLoocationActive.isChecked());	
	}
	
	public void onConnectionAlertClick (View targetView) { 
		CheckBox chkConnectionAlert = (CheckBox) targetView;
		Global.instance.preferences.setConnectionAlert (chkConnectionAlert.isChecked());
	}
	
	/**
	 * Besides storing the flag, this shows imageViewMicro while voice control is on and hides it
	 * with INVISIBLE otherwise.
	 */
	public void onControlVoiceActiveClick(View targetView) {
		CheckBox chkControlVoice = (CheckBox) targetView;
		Global.instance.preferences.setVoiceControl(chkControlVoice.isChecked());	

		if (chkControlVoice.isChecked()) {
			imageViewMicro.setVisibility(View.VISIBLE);
		} else {
			imageViewMicro.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	public void onSoundActiveClick(View targetView) {
		CheckBox chkSoundActive = (CheckBox) targetView;
		Global.instance.preferences.setSound(chkSoundActive.isChecked());
	}
	
	public void onTrackingActiveClick(View targetView) {
		CheckBox chkTrackingActive = (CheckBox) targetView;
		Global.instance.preferences.setTracking(chkTrackingActive.isChecked());
	}
	
	/**
	 * The three photo-upload handlers do nothing without a business object. "Siempre" and Wi-Fi
	 * each show an advice message, while "Nunca" stores the choice silently.
	 */
	public void onAutouploadPicturesSiempre(View targetView) {
		if (Global.business() == null) {
			return;
		}
		Global.instance.preferences.setAutoUploadPicturesAlways();
		Utils.showMessage(this, this.getString(R.string.picturesadvice), "EvneVel");
	}
	
	public void onAutouploadPicturesWifi(View targetView) {
		if (Global.business() == null) {
			return;
		}
		Global.instance.preferences.setAutoUploadPicturesWifi();
		Utils.showMessage(this, "Las fotos se subirán automáticamente al conectarte a una red WIFI", "EvneVel");
	}
	
	public void onServiceAlarmClick (View targetView) { 
		CheckBox chkServiceAlarm = (CheckBox) targetView;
		Global.instance.preferences.setServiceAlarm (chkServiceAlarm.isChecked());
	}
	
	public void onAutouploadPicturesNunca(View targetView) {
		if (Global.business() == null) {
			return;
		}
		Global.instance.preferences.setAutoUploadPicturesDisabled();
		
	}
	
	/**
	 * Starts the two-step sound choice: first a dialog, then the system picker if the user taps
	 * "Otro sonido".
	 */
	public void onClickUpdateSound(View v)
	{
		openRingtonePicker1();
	}
	
	public void openRingtonePicker1()
	{
		// The dialog is cancelable, and cancelling it leaves the stored sound unchanged.
		new AlertDialog.Builder(this)
			.setTitle("Cambiar sonido")
			.setMessage("Puedes escoger entre el sonido predeterminado de EvneVel o uno de la lista de sonidos de alarma")
			.setCancelable(true)
			.setNegativeButton("Predeterminado", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					// A null path marks the default EvneVel sound, so openRingtonePicker2 then
					// preselects nothing.
					Global.instance.preferences.setSoundPath (null);
					dialog.dismiss();
					Utils.showAlert(ConfigurationActivity.this, "EvneVel", "Se ha restablecido el sonido por defecto de Efi");
				}
			})
			.setPositiveButton("Otro sonido", new DialogInterface.OnClickListener() 
			{
				public void onClick (DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					openRingtonePicker2();
				}
			})
			.show();
	}
	
	public void openRingtonePicker2()
	{		
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// When a sound is stored, its URI is passed both as the current selection and as the
		// picker's default entry, so the picker's default item stands for the stored sound.
		if (Global.instance.preferences.getSoundPath () != null) 
		{
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Global.instance.preferences.getSoundPath ()));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(Global.instance.preferences.getSoundPath ()));
		}
		// The silent entry is hidden, the default entry is shown, and only notification sounds are
		// listed.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);		
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION); 		
		startActivityForResult(intent, RINGTONE_PICKER_REQ_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are handled, and of those only the ringtone picker's. Cancelling
		// the picker or returning from the write-settings screen changes nothing.
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == RINGTONE_PICKER_REQ_CODE)
			{
				Uri uri = (Uri)data.getExtras().get (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI leaves the previous sound path in place.
				if (uri != null)
				{
					Global.instance.preferences.setSoundPath (uri.toString());		
				}
			}
		} 
	}	
	
	/**
	 * Runs on the TaskUpdate background thread, then hands the result to the UI thread, because
	 * dialogs must be shown there.
	 */
	private void update()
	{
		boolean exist = false;
		try
		{			
			
			exist = Utils.existUpdate(this.getThis());
			
		}
		catch (Exception e) 
		{			
			// If Utils.existUpdate throws, exist stays false and the user is told there is no new
			// update.
			e.printStackTrace();
		}		
		final boolean finalExist = exist;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{ 
				try 
				{ 					
					if (finalExist) 
					{
						// The dialog is not cancelable, so it closes only through yes or no.
						AlertDialog.Builder alert = new AlertDialog.Builder(ConfigurationActivity.this);			
						alert.setMessage(ConfigurationActivity.this.getString(R.string.exist_new_update))
						.setCancelable(false)
						.setTitle("EvneVel")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								String packageName = ConfigurationActivity.this.getPackageName();
								try 
								{												
									// Opens the store app's page for this package. If no app
									// handles that URI, the ActivityNotFoundException branch opens
									// the web store page instead.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
								} 
								catch (ActivityNotFoundException anfe) 
								{
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
								}				
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
						{
				        	// "No" just closes the dialog.
				        	public void onClick(DialogInterface dialog, int id) 
				        	{

				        	}
				        });
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					} 
					else 
					{
						Utils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getString(R.string.not_exist_new_update), "Evnevel");
					}
					  
				} 
				catch (Exception e) 
				{ 
					// Any failure while building or showing the dialog is reported with the
					// error_updating message.
					Utils.showMessage(ConfigurationActivity.this, ConfigurationActivity.this.getString(R.string.error_updating), "Evnevel"); 
				}
			}
		});		
	}
	
	
	
	public void onClickUpdate(View v)
	{
		// Starts the update check off the UI thread.
		new TaskUpdate().execute();
	}
	
	/**
	 * A raw AsyncTask whose doInBackground only calls update. onPostExecute is empty because
	 * update posts its own UI work with runOnUiThread.
	 */
	private class TaskUpdate extends AsyncTask 
	{
		@Override
	    protected Object doInBackground(Object... params) 
		{			
			update();
				
			return null;
		}
		
		@Override
	    protected void onPostExecute(Object result) 
		{	
			
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_configuration;
	}
}
