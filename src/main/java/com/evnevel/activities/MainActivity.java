/*
 * Home screen: on create it binds the tow, driver and guard labels, makes the user-info panel
 * clickable for LDA collaborators, calls two remote-config distance getters with this activity,
 * and shows or hides the carset button. Each resume first checks permissions. If they are missing
 * it restarts LauncherActivity in a cleared task. Otherwise it sets the navigator label and screen
 * orientation, refreshes the tow and driver panel, and compares the installed version code with
 * the RemoteConfig fields that onRemoteConfigFetched fills. Business callbacks such as frame
 * start, sent and failed, service updates and tow assignment post their view changes through
 * runOnUiThread.
 */
package com.evnevel.activities;

import static com.evnevel.Global.business;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.configuration.ConfigurationActivity;
import com.evnevel.activities.eficarset.CarsetListActivity;
import com.evnevel.activities.messages.MessagesActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.evnevel.business.CService;
import com.evnevel.business.CServiceAc;
import com.evnevel.comunication.firebase.RemoteConfig;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Device;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends EfiActivity {

	private Button buttonCarset;
	/**
	 * Bound in create(); showInfoUsuario writes the tow truck label here, or a placeholder when
	 * none is assigned.
	 */
	private TextView textViewGrua;
	private TextView textViewGruista;
	/**
	 * Hidden by default in showInfoUsuario and shown only for a guard tow truck, with different
	 * text for advanced guard.
	 */
	private TextView textViewGuardia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		create();
	}

	/**
	 * Every view field is looked up here, so methods touching buttonCarset or the text views need
	 * create() to have run first.
	 */
	private void create() {

		textViewGrua = (TextView) findViewById(R.id.textViewGrua);
		textViewGruista = (TextView) findViewById(R.id.textViewGruista);
		textViewGuardia = (TextView) findViewById(R.id.textViewGuardia);
		buttonCarset = (Button) findViewById(R.id.btnEfiCarset);
		
		LinearLayout layoutInfoUsuario = (LinearLayout) findViewById(R.id.infoUsuarioLayout);
		if (layoutInfoUsuario != null) {
			layoutInfoUsuario.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks from collaborators that are not LDA do nothing.
					if (business().isColaboradorLDA())
						showInfoConductorLDA();
				}
			});
		}

		business().remoteConfig().getAxaDistanciaLlegadaAutomatica(this);
		business().remoteConfig().getLdaDistanciaLlegadaAutomatica(this);
		
		checkBotonCarset();
		
	}

	public void checkBotonCarset() {
		// A missing Global instance, a missing business object and a non-carset collaborator all
		// hide the button; only all three checks passing shows it.
		if (!(Global.instance != null && business() != null && business().isColaboradorCarset())){
			buttonCarset.setVisibility(View.GONE);
		}
		else
			buttonCarset.setVisibility(View.VISIBLE); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Without permissions the launcher is started with CLEAR_TASK and NEW_TASK, so this screen
		// is dropped from the task rather than left behind it.
		if (Utils.checkPermissions(this)) {
			checkLanguage();
			
			if (business() != null) {
				imageViewMicro.setVisibility(Global.instance.preferences.isVoiceControlActive() ?
						View.VISIBLE : View.INVISIBLE);
			}
			
			configNavigatorButtons(); // Según el tipo de navegador mostraremos un texto u otro
			showInfoUsuarioYGrua();

			try {
				PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				int versionNumber = pinfo.versionCode;
				// The alert needs both conditions: with installed 40 and remote 41 it appears only
				// if criticalUpdatePending is set; remote 41 without the flag shows nothing here.
				if (versionNumber < business().remoteConfig().remoteAppVersion &&
						business().remoteConfig().criticalUpdatePending)
					alertUpdate();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			

		} else {
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}


	private void showInfoUsuarioYGrua() {
		if (business() != null)
			try {
				// A non-empty driver name goes through the OnAssignedTowAndDriver override, which
				// refreshes the panel only while active; otherwise the panel is filled directly.
				// Any exception is printed and the panel is left as it was.
				if (!business().getDriver().isEmpty())
					OnAssignedTowAndDriver(business().getTowTruck(), business().getDriver(), business().getDriverPic());
				else
					showInfoUsuario();
					
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	private void configNavigatorButtons() {
		// Según el tipo de navegador que esté activo, configuramos el texto y
		// el modo de giro de la pantalla

		Button btnNavegador = (Button) findViewById(R.id.btnNavegador);
		
		// Solo aplicamos el texto y la orientación horizontal si el dispositivo es detectado directamente
		if (Device.getIsTomTomDevice()) {
			// A detected device always gets this label and landscape, whatever navigator the
			// preferences select.
			btnNavegador.setText("Tom Tom");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		} else {
		
			// With no Global instance the label defaults to the generic maps text.
			if (Global.instance == null) {
				btnNavegador.setText("Google Maps");

			} else {
				// The first matching preference wins; if none is set the button keeps the text
				// from the layout.
				if (Global.instance.preferences
						.isTomTomNavigator()) {
					btnNavegador.setText("Tom Tom");
				} else if (Global.instance.preferences
						.isSygicNavigator()) {
					btnNavegador.setText("Sygic");
				} else if (Global.instance.preferences
						.isGoogleMapsNavigator()) {
					btnNavegador.setText("Google Maps");
				}
			}
			
			// Phones are locked to portrait; tablets keep whatever orientation the system chooses.
			if (!Utils.isTablet(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume-down is consumed to stop sound and back simply finishes; returning false leaves
		// every other key unhandled here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Sound.stop();
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;

		} else
			return false;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared opened flag on the Global instance when this screen goes away.
		Global.instance.statusOpened = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	// ---------------------------------------------------------------------------------------------
	// VOICE RECOGNITION
	// ---------------------------------------------------------------------------------------------

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	@Override
	protected void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.recognition_test));
		try {
			// If starting the recognizer throws, for example when no app handles the speech
			// intent, the store page for a voice search app opens instead.
			startActivityForResult(intent,
					Global.instance.ACTIVITY_VOICE_RECOGNITION);
		} catch (Exception e) {
			Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.voicesearch&hl=es"));
			startActivity(intentGooglePlay);
		}

	}

	
	@Override
	public void OnAssignedTowAndDriver(String TowTruck, String Driver, String DriverPic) throws Exception {
		// When inactive the call is ignored entirely, including the base handling; when active the
		// base runs on the calling thread and only the panel refresh is posted to the UI thread.
		if (isActive()) {
			super.OnAssignedTowAndDriver(TowTruck, Driver, DriverPic);
			runOnUiThread(new Runnable() {
				public void run() {
					showInfoUsuario();
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------------
	// OnActivityResult
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results are processed only for the voice request with RESULT_OK; super is called
		// afterwards in every case.
		if (requestCode == Global.instance.ACTIVITY_VOICE_RECOGNITION
				&& resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Utils.processMatches(this, matches);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickSygic(View view) {
		try {

			// Launches whichever navigator the preferences select. The first branch uses one
			// explicit component on a detected device and a different one elsewhere.
			if (Global.instance.preferences.isTomTomNavigator()) {

				if (Device.getIsTomTomDevice()) {
					Intent intent;
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(
							"com.obsatro.navpad.navapp",
							"com.obsatro.navpad.navapp.NavPadNavAppActivity"));
					startActivity(intent);
					
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(
							"com.obsatro.gplay.navapp",
							"com.obsatro.mobilenavapp.MobileNavAppActivity"));
					startActivity(intent);
				}

			} else if (Global.instance.preferences.isSygicNavigator()) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://com.sygic.aura"));
				startActivity(intent);

			}else{// Google Maps
				    // Reached for any other preference, including none set, so the maps package is
				    // the fallback.
				    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
			}
		} catch (Exception e) {            
            
			// Launch failures, such as the target app not being installed, give a specific alert
			// when the first navigator preference is set and a generic one otherwise, and are
			// always logged.
			if (Global.instance.preferences.isTomTomNavigator())
				Utils.showAlert(this, "EvneVel", "No pudo abrirse TomTom, compruebe que tiene instalada la app");
			else
				Utils.showAlert(this, "EvneVel", "Ocurrió un error al intentar abrir la app del navegador");
			
			Log.write(getThis(), e);
		}

	}

	public void onClickServices(View view) {
		startActivity(new Intent(this, ServiceListActivity.class));
	}

	private void testSendBroadcastMessage() {

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("evnevel.com.MainActivity");
		intent.putExtra("APP_TEST_PARAM_1", "test 1");
		intent.putExtra("APP_TEST_PARAM_N", "test N");
		sendBroadcast(intent);

	}

	public void onClickMessages(View view) {
		startActivity(new Intent(this, MessagesActivity.class));
	}

	public void onClickConfiguration(View view) {
		startActivity(new Intent(this, ConfigurationActivity.class));
	}

	public void onClickTools(View view) {
		startActivity(new Intent(this, ToolsActivity.class));
	}

	public void onClickEfiCarset(View view) {
		// Rechecked on click, so the button does nothing if the business object is gone or the
		// collaborator is no longer carset.
		if (business() != null){
        	if (business().isColaboradorCarset())
        		startActivity(new Intent(this, CarsetListActivity.class));	
	  }
	}

	@Override
	public void OnFrameSent() {
		// Shows the success icon and refreshes the panel, waits one second on the calling thread,
		// then posts the hide. The icon therefore stays visible for about a second.
		runOnUiThread(new Runnable() {
			public void run() {
				showInfoUsuarioYGrua();
				imageViewEnvio.setImageResource(R.drawable.frameok);
				imageViewEnvio.setVisibility(View.VISIBLE);
			}
		});

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.write(getThis(), e);
		}

		runOnUiThread(new Runnable() {
			public void run() {
				imageViewEnvio.setVisibility(View.INVISIBLE);
			}
		});

	}

	@Override
	public void OnFrameFailed() {
		// Same timing as OnFrameSent with the failure icon, but the panel is not refreshed.
		runOnUiThread(new Runnable() {
			public void run() {
				imageViewEnvio.setImageResource(R.drawable.framefail);
				imageViewEnvio.setVisibility(View.VISIBLE);
			}
		});

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.write(getThis(), e);
		}

		runOnUiThread(new Runnable() {
			public void run() {
				imageViewEnvio.setVisibility(View.INVISIBLE);
			}
		});

	}

	@Override
	public void OnFrameStart() {
		runOnUiThread(new Runnable() {

			public void run() {
				// The cast requires frame_sending_anim to be an animation drawable. The animation
				// keeps running until OnFrameSent or OnFrameFailed replaces the image and hides
				// it.
				imageViewEnvio.setImageResource(R.drawable.frame_sending_anim);
				AnimationDrawable animation = (AnimationDrawable) imageViewEnvio
						.getDrawable();
				animation.start();
				imageViewEnvio.setVisibility(View.VISIBLE);
			}
		});

	}
	
	@Override
	public void OnUpdateService(CService callService) {
		// Updates arriving while the screen is inactive are dropped, not queued.
		if (!isActive())
			return;

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Utils.showMessage(MainActivity.this, getString(R.string.service_update_advice), "EvneVel");
					
				} catch (Exception e) {
					android.util.Log.e(e.getMessage(), e.toString());
				}
			}
		});
	}	



	/**
	 * This screen takes no action for incoming ServiceAc lists.
	 */
	@Override
	public void OnNewIncomingServiceAc(List<CServiceAc> missedCalls) {
	}

	
	@Override
	public void OnNewIncomingCarsetService(final String msje) {
		
		if (!isActive())
			return;
		
			runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Checked again inside the runnable because the activity may become inactive
					// between posting and running.
					if(isActive()){
						Utils.showMessage(MainActivity.this, msje, "EvneVel");
						
					}
				} catch (Exception e) {
					Log.write(getThis(), "No se puede mostrar mje de OnNewIncomingCarsetService: "+e.toString());
				}
			}
		});
	}
	
	
	
	private void showInfoUsuario() {
		try {
			textViewGuardia.setVisibility(View.GONE);
			
			// An empty tow truck means nothing is assigned: both labels get placeholders and the
			// guard label stays hidden.
			if (business().getTowTruck().equals("")) {
				textViewGruista.setText("Gruista: ...");
				textViewGrua.setText("Grua: ...");
			} else {
				textViewGruista.setText(business().getDriver());
				textViewGrua.setText("Grua: " + business().getTowTruck());
				if (business().getGuard()) {
					textViewGuardia.setVisibility(View.VISIBLE);
					if (business().isGuardAdvanced())
						textViewGuardia.setText("[Grúa de Guardia Avanzada]");
					else
						textViewGuardia.setText("[Grúa de Guardia]");
				} else {
					textViewGuardia.setText("");
					textViewGuardia.setVisibility(View.GONE);
				}
			}

			String colaboradorName = business().getColaboradorName();
			if (colaboradorName != null)
				textViewColab.setText(colaboradorName);
			
			ImageView iv = (ImageView) findViewById(R.id.conductorImageView);
			
			// The unassigned flag discards the cached driver photo, so the default user icon is
			// shown below.
			if (Global.instance.sinGruaAsignada)
				conductorBitmap = null;
			
			// The photo view appears only for LDA collaborators.
			if (business().isColaboradorLDA()) {
				iv.setVisibility(View.VISIBLE);
				if (conductorBitmap != null) {
					iv.setImageBitmap(conductorBitmap);
				} else
					iv.setImageDrawable(getResources().getDrawable(R.drawable.user_icon));
			} else
				iv.setVisibility(View.GONE);

			
		} catch (Exception e) {
			// Any failure is logged as a warning and the photo falls back to the default icon if
			// the view exists.
			Log.write(getThis(), "EFI-Warning: " + e.toString());
			
			ImageView iv = (ImageView) findViewById(R.id.conductorImageView);
			if (iv != null)
				iv.setImageDrawable(getResources().getDrawable(R.drawable.user_icon));
		}
	}

	
	@Override
	public void onRemoteConfigFetched(String key, String data) throws Exception {

		// The progress dialog is dismissed for every key, not only the version key.
		progressDialog.dismiss();

		if (key.equals("app_version_code_test")) {

			PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			
			RemoteConfig remoteConfig = business().remoteConfig();

			// A '*' in the value marks the update as critical and is stripped before parsing. For
			// example "42*" gives critical true and version 42, while "42" gives false and 42. A
			// value that is not numeric after stripping throws out of this method.
			remoteConfig.criticalUpdatePending = data.contains("*");
			data = data.replace("*", "");
			remoteConfig.remoteAppVersion = Integer.parseInt(data);

			// A newer remote version gets the informational critical alert when flagged, or
			// otherwise a dialog offering the store.
			if (versionNumber < remoteConfig.remoteAppVersion) {
				try {
					if (remoteConfig.criticalUpdatePending)
						alertUpdate();
					else
						confirmUpdate();
				} catch (Exception e) {
					Utils.showToast(this, R.string.error_updating);
				}
			}
		}
	}
	
	@Override
	protected void confirmarConductorCorrecto() {
		super.confirmarConductorCorrecto();

		// Runs the update check only after the base driver confirmation has completed.
		business().remoteConfig().checkUpdates(this);
	}


	private void alertUpdate() {
		Utils.showAlert(this, 
				getString(R.string.hay_nueva_version), 
				getString(R.string.aviso_actualizacion_critica), 
				"Aceptar", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The critical alert only dismisses; it does not open the store.
						dialog.dismiss();
					}
				});
	}
	

	private void confirmUpdate() {
		Utils.showAlert(this, 
				getString(R.string.hay_nueva_version),
				getString(R.string.desea_actualizar), 
				"Sí, ahora", 
				"Más adelante", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button opens the store page for this app.
						showPlayStore();								
					}
				});		
	}


	private void showPlayStore() {
		// Uses the runtime package name, so the store link follows the installed application id.
		String appPackageName = this.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
		startActivity(intent);
	}


	@Override
	protected int getLayoutResource() {
		return R.layout.activity_main;
	}


}
