/*
 * Base screen for the app's activities. It builds the shared chrome: a progress dialog, a speech
 * engine, the microphone button, the collaborator name and the bottom connection bar. It also
 * fixes the orientation, and on resume it registers itself with Business as the event listener and
 * records its class in Business.currentActivity. Business events arrive through the On* methods,
 * most of which check isActive, directly or in a helper, and then post dialogs, sounds,
 * notifications or screen changes with runOnUiThread. Static flags and a static driver photo,
 * shared by every screen, drive the driver confirmation dialogs built by
 * createAvisoConductorLDAAux. Subclasses supply the layout through getLayoutResource and override
 * the empty hooks they need.
 */
package com.evnevel.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.configuration.AddDeviceActivity;
import com.evnevel.activities.configuration.AssignDeviceActivity;
import com.evnevel.activities.configuration.ConfigurationActivity;
import com.evnevel.activities.messages.MessageActivity;
import com.evnevel.activities.messages.MessageSendActivity;
import com.evnevel.activities.pictures.PicturesActivity;
import com.evnevel.activities.services.AutomaticServiceActivity;
import com.evnevel.activities.services.ServiceActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.evnevel.activities.services.ServiceReportActivity;
import com.evnevel.activities.services.ServiceStatusActivity;
import com.evnevel.business.Business;
import com.evnevel.business.CMessageIn;
import com.evnevel.business.CService;
import com.evnevel.business.CServiceAc;
import com.evnevel.business.CUserInfo;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.ServiceUtil;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Device;
import com.evnevel.utils.common.Language;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity passes itself as the init listener when it creates the speech engine, but onInit is
 * empty, so speaking never waits for the engine to report that it is ready.
 */
public abstract class EfiActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

	/**
	 * Created in onCreate and replaced in speakOut whenever speak returns ERROR.
	 */
	protected TextToSpeech tts;
	/**
	 * Stays null when the layout has no imgFrames view; the OnFrame* callbacks test for null
	 * before touching it.
	 */
	protected ImageView imageViewEnvio;
	/**
	 * Visible only while the voice control preference is active; otherwise it is made INVISIBLE,
	 * so it still keeps its space in the layout.
	 */
	protected ImageView imageViewMicro;
	protected TextView textViewColab;
	/**
	 * Snapshot of Business.currentService taken in onCreate. onResume compares its id with the
	 * live current service to decide whether this screen is stale.
	 */
	protected CService service;
	/**
	 * True from a resume that gets past the permission and stale-service checks until onStop.
	 * showIncomingService reads it to choose between showing a dialog and opening the status
	 * screen directly.
	 */
	private boolean isOpen;
	/**
	 * Its background is swapped between the connected and disconnected drawables by
	 * checkConnectionLayout and OnEvneVelConnectionLost.
	 */
	protected LinearLayout mainBottomLayout;

	/**
	 * Built non-cancelable in onCreate. GetColaboradorInfoTask shows it before the request and
	 * dismisses it afterwards.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * Static, so one confirmation counts for every screen in the process. It is set only by
	 * confirmarConductorCorrecto, and while it is false each tow/driver event asks again.
	 */
	protected static boolean conductorConfirmadoLDA = false;
	/**
	 * Raised when the driver changes from a previously known one, or after a reconnection returns
	 * a driver. It is lowered when the confirmation dialog is triggered or confirmed.
	 */
	protected static boolean forzarConfirmarConductorLDA = false;
	/**
	 * Compared with Calendar.HOUR_OF_DAY (0 to 23, local time). The daily notice can only fire
	 * during this hour.
	 */
	private static final int AVISO_LDA_FACETRUCK_HOUR = 7;
	/**
	 * Marks that the daily notice has already fired during the notice hour. An event in any later
	 * hour clears it, so it can fire again the next day.
	 */
	protected static boolean avisoDiarioMostradoLDA = false;
	/** Foto del conductor asignado (colaboradores LDA) */
	protected static Bitmap conductorBitmap;
	/**
	 * Per instance, so checkUpdates runs at most once for each activity instance on the non-LDA
	 * path.
	 */
	private boolean actualizarMasAdelante;
	/**
	 * Created lazily by showConfirmacionConductorLDA and then reused, so repeated events do not
	 * stack several copies of the dialog.
	 */
	protected AlertDialog conductorConfirmDialog;
	protected AlertDialog conductorInfoDialog;

	/**
	 * OnEvneVelConnectionLost branches only on the four ALERTA_* values. Any other value passed
	 * there changes no background and only requests a layout pass.
	 */
	public enum EfiEvent {
		ON_NEW_INCOMING_MESSAGE, ON_NEW_INCOMING_SERVICE, ON_NEW_INCOMING_SERVICE_AC, ON_UPDATE_SERVICE, ON_NEW_CHANGE_STATUS_SERVICE, ON_NEW_INCOMING_AUTOMATIC_SERVICE, ON_NEW_INCOMING_AUTOMATIC_SERVICE_LIST, ON_EXIST_UPDATE, ON_EVNEVEL_CONNECTION_LOST, ON_DEVICE_NOT_REGISTERED, ON_SERVICE_ALREADY_ACCEPTED,
		ON_ASSIGNED_TOW_AND_DRIVER, ON_NEW_INCOMING_CARSET_SERVICE, ON_SERVICE_IN_OTHER_DEVICE, ON_AXA_TIMEOUT_SERVICE,
		ON_FRAME_START, ON_FRAME_SENT, ON_FRAME_FAILED, ALERTA_OK, ALERTA_DESCONEXION_INTERNET, ALERTA_DESCONEXION_EFI, ALERTA_SIN_GRUA;
	};

	/**
	 * Read in onCreate by setContentView, before the findViewById lookups; views missing from this
	 * layout leave the matching fields null.
	 */
	protected abstract int getLayoutResource();

	/**
	 * Gives the instanceof checks and the anonymous listeners a way to refer to the concrete
	 * screen.
	 */
	protected EfiActivity getThis() {
		return this;
	}

	/**
	 * Empty hook. Business.remoteConfig().checkUpdates receives this activity, and subclasses
	 * override this method to react to a failed fetch.
	 */
	public void onRemoteConfigFailed(String message) {
	}

	/**
	 * Empty hook for a fetched remote config entry; subclasses override it and may throw.
	 */
	public void onRemoteConfigFetched(String remoteConfigKey, String value) throws Exception {
	}

	public void onPreExecuteChangeStatus() {
		Log.write(this, "onPreExecuteChangeStatus");
	}

	/**
	 * Empty hook that receives the outcome of a status change. Subclasses override it to update
	 * their UI.
	 */
	public void onPostExecuteChangeStatus(String smsError, final CService result, final ServiceState newStatus, final int newMotiveCode,
			final int newSubMotiveCode) {
	}

	/**
	 * Starts the status change through ServiceUtil.changeStatusTask, passing null for the two
	 * arguments between the new state and the motive codes.
	 */
	public void changeStatusFromLocator(CService result, final ServiceState nuevoEstado, final int newMotiveCode,
			final int newSubMotiveCode) {
		ServiceUtil.changeStatusTask(this, result, nuevoEstado, null, null, newMotiveCode, newSubMotiveCode);
	}

	/**
	 * The order matters: the no-title feature and the action bar setup come before setContentView,
	 * because Android rejects window feature requests once content has been added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// One dialog per activity, reused by getProgressDialog and by the retry task.
		progressDialog = new ProgressDialog(EfiActivity.this);
		progressDialog.setMessage("Espere un momento...");
		progressDialog.setCancelable(false);
		// The engine binds asynchronously; speakOut does not wait for it to become ready.
		tts = new TextToSpeech(this, this);

		// MainActivity never gets an up arrow. Other screens hide it while the device is
		// unregistered, so the user cannot navigate away from the registration flow.
		if (!(getThis() instanceof MainActivity)) {
			if (Global.instance != null && Global.instance.dispositivoSinAlta) {
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			} else {
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		setContentView(getLayoutResource());

		// Subclasses say through isSvcAc whether they want these services; onClickReturn resets
		// the flag to false.
		if (Global.instance != null) {
			Global.instance.obtainSvcAc = isSvcAc();
		}

		// A missing view or a null Global.instance inside this block throws, is only logged, and
		// skips the remaining assignments. Fields such as textViewColab can therefore stay null.
		try {
			imageViewEnvio = (ImageView) findViewById(R.id.imgFrames);
			imageViewMicro = (ImageView) findViewById(R.id.btnMicrofono);
			mainBottomLayout = (LinearLayout) findViewById(R.id.mainBottomLayout);
			textViewColab = (TextView) findViewById(R.id.textViewColab);

			// When preferences are null the microphone keeps the visibility set by the layout.
			if (Global.instance.preferences != null)
				imageViewMicro.setVisibility(Global.instance.preferences.isVoiceControlActive() ? View.VISIBLE : View.INVISIBLE);
			// The name can be null here, for example when the app starts offline; onResume fills
			// it in later.
			String nombre = Global.business().getColaboradorName();
			if (nombre != null)
				textViewColab.setText(nombre);
		} catch (Exception ex) {
			Log.write(this, ex.toString());
		}

		// Landscape mode for tomtom devices
		if (Device.getIsTomTomDevice()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Captures the service this screen belongs to; onResume uses it for the stale-service
		// check.
		if (Global.instance != null && Global.business() != null) {
			this.service = Global.business().currentService;
		}
	}

	/**
	 * With missing permissions it only requests them and does none of the rest, so the listener is
	 * not registered and isOpen is not set until a later resume finds the permissions granted.
	 */
	public void onResume() {
		super.onResume();
		// Points the locator at this screen so locator-driven calls reach the activity currently
		// on top.
		if (Global.business() != null && Global.business().getLocator() != null)
			Global.business().getLocator().setCurrentActivity(this);
		if (!Utils.checkPermissions(this))
			Utils.requestAppPermissions(this);
		else {
			// Backs out of a screen opened for a different service. Example: service.id 5 while
			// the current service has id 7 calls onBackPressed and skips the registration below.
			if (service != null && Global.business() != null && Global.business().currentService != null
					&& service.id != Global.business().currentService.id) {
				onBackPressed();
			} else {
				isOpen = true;
				if (Global.instance != null && Global.business() != null) {
					// Writing the class into Business.currentActivity is what makes isActive
					// return true for this screen.
					Global.business().addEfiListener(this);
					Business.currentActivity = this.getClass();
				}

				// Si no se ha informado el nombre del colaborador (esto puede ocurrir cuando se inicia EvneVel con el dispositivo off line)
				// lo informamos ahora
				if (textViewColab != null && textViewColab.getText().toString().isEmpty()) {
					// Global.business() is not null-checked here; this relies on Business existing
					// whenever the name view is empty.
					String nombre = Global.business().getColaboradorName();
					if (nombre != null)
						textViewColab.setText(nombre);
				}
				// Runs on every successful resume, so the connection bar and the registration or
				// retry prompts follow the current global flags.
				checkConnectionLayout();
			}
		}
	}

	/**
	 * Any one of three global flags (connection lost, no tow truck, server error) marks the bar as
	 * disconnected. An unregistered device takes precedence over the retry prompt.
	 */
	protected void checkConnectionLayout() {
		if (Global.instance == null)
			return;
		// Si no estamos desconectados, mostramos fondo verde
		if (!(Global.instance.evneVelConnectionLost || Global.instance.sinGruaAsignada || Global.instance.errorConexionServidor)) {
			mainBottomLayout.setBackgroundResource(R.drawable.main_connected);
		} else {
			mainBottomLayout.setBackgroundResource(R.drawable.main_disconnected);
			// Si estamos desconectados porque el dispositivo no tiene alta pues mostraremos la pantalla de vinculación (cuando no la esté mostrando, lógicamente)
			if (Global.instance.dispositivoSinAlta) {
				// Prevents AddDeviceActivity from launching another copy of itself on each resume.
				if (!(getThis() instanceof AddDeviceActivity)) {
					Intent i = new Intent(getThis(), AddDeviceActivity.class);
					startActivity(i);
				}
			} else
				// Si tenemos alta pero estamos desconectados, pues no habremos podido conectarnos al servidor
			if (Global.instance.errorConexionServidor) {
				// Only a server connection error reaches here; a lost connection or a missing tow
				// truck just turns the bar to disconnected.
				mostrarAvisoReintentar();
			}
		}
	}

	/**
	 * Muestra un cuadro de error avisando de que no se ha podido conectar, y permitiendo reintentar
	 */
	private void mostrarAvisoReintentar() {
		// The Retry button runs GetColaboradorInfoTask, whose onPostExecute calls
		// checkConnectionLayout again. This dialog therefore reappears after each retry while
		// errorConexionServidor is still set.
		final Builder builder = new Builder(this);
		builder.setMessage("Hubo un problema al conectarse al servidor. Compruebe su conexión de internet y vuelva a intentarlo");
		builder.setNeutralButton("Reintentar", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				reintentarConexion();
			}
		});
		builder.create().show();
	}

	/**
	 * Clearing isOpen first means event dialogs arriving after this point are replaced by opening
	 * the status screen. Business.currentActivity is left as it is.
	 */
	@Override
	public void onStop() {
		isOpen = false;
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume-down only stops the alert sound and is consumed, so the volume does not change.
		// The back key goes through onBackPressed, as the up arrow does.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Sound.stop();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else
			return false;
	}

	protected void startVoiceRecognitionActivity() {
		// The request code must match onActivityResult. If no recognizer activity exists,
		// starting it throws and the store page is opened instead.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognition_test));
		try {
			startActivityForResult(intent, Global.VOICE_RECOGNITION_REQUEST_CODE);
		} catch (Exception e) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.voicesearch&hl=es"));
			startActivity(browserIntent);
		}
	}

	/**
	 * Only a successful voice recognition result is handled. The recognized alternatives go to
	 * Utils.processMatches, and every result is still passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		if (requestCode == Global.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = results.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Utils.processMatches(this, matches);
		}
		super.onActivityResult(requestCode, resultCode, results);
	}

	/**
	 * Default back handling is replaced entirely: the screen closes only through onClickReturn,
	 * and only when the device is registered.
	 */
	@Override
	public void onBackPressed() {
		// No se permite nada si el dispositivo no tiene alta (ésto deshabilita el botón "atrás")
		if (!Global.instance.dispositivoSinAlta)
			onClickReturn();
	}

	/**
	 * The up arrow reaches onClickReturn without the registration check, which is why onCreate
	 * hides the arrow for unregistered devices.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onClickReturn();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Finishing the task root would leave no screen, so MainActivity is started first in that
	 * case. The obtainSvcAc flag is reset on every return.
	 */
	protected void onClickReturn() {
		Global.instance.obtainSvcAc = false;
		if (isTaskRoot()) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Posted as showNotification2 does.
	 */
	public void showNotification(Class clase, String title, String text) {
		showNotification2(clase, title, text);
	}

	/**
	 * Uses notification id 0, so each new notification replaces the previous one. The tap and all
	 * three action buttons fire the same PendingIntent, which opens the given activity class.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification2(Class clase, String title, String text) {
		// At API level 14 or below the method returns without posting anything.
		if (Build.VERSION.SDK_INT <= 14)
			return;
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, clase), 0);
		try {
			Notification noti = new Notification.Builder(this).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.icon)
					.setContentIntent(pi).setPriority(Notification.PRIORITY_MAX).addAction(R.drawable.icon, "Call", pi)
					.addAction(R.drawable.icon, "More", pi).addAction(R.drawable.icon, "And more", pi).build();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Auto-cancel removes the notification once the user taps it.
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(0, noti);
		} catch (Exception ex) {
			Log.write(this, ex);
		}
	}

	/**
	 * The first isActive check avoids posting work for a screen that is not current. Other
	 * listeners registered with Business may still receive the same event.
	 */
	public void OnNewIncomingMessage(final CMessageIn message) throws Exception {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Rechecks on the UI thread because the current screen may have changed after
					// posting. It returns only when this screen is no longer current and
					// statusOpened is true.
					if (!isActive() && Global.instance.statusOpened)
						return;
					// When statusOpened is false, the message also plays the alert sound and posts
					// a notification that opens MessageActivity, in addition to the dialog.
					if (!Global.instance.statusOpened) {
						Sound.play(getApplicationContext());
						showNotification(MessageActivity.class, getString(R.string.new_message), message.text);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(EfiActivity.this);
					builder.setMessage(message.text).setCancelable(false).setTitle(getString(R.string.new_message))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Sound.stop();
									// Stores the message in Business before MessageActivity
									// starts, so that screen shows this message.
									Global.business().setCurrentMessage(message);
									Intent i = new Intent(EfiActivity.this, MessageActivity.class);

									startActivity(i);
								}
							});
					// The reply button is added only when canResponseMessage allows it.
					if (canResponseMessage(message))
						builder.setNegativeButton(R.string.response, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Sound.stop();
								// The reply screen is opened with no current service set.
								Global.business().currentService = null;
								Intent i = new Intent(EfiActivity.this, MessageSendActivity.class);
								startActivity(i);
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();

					// Speaks the message only while voice control is on, lowercasing the text
					// first; an interruption is only printed.
					if (Global.instance.preferences != null && Global.instance.preferences.isVoiceControlActive())
						try {
							speakMessage(message.text.toLowerCase());
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
				} catch (Exception e) {
					Log.write(getThis(), e);
				}
			}
		});
	}

	/**
	 * A null message or null text returns false. Text containing both markers also returns false;
	 * for example "(LDA) MENSAJE PARA GRUISTA DE ASEGURADO: ..." gets no reply button.
	 */
	private boolean canResponseMessage(CMessageIn msg) {
		if (msg != null && msg.text != null) {
			return !(msg.text.contains("(LDA") && msg.text.contains("MENSAJE PARA GRUISTA DE ASEGURADO:")); // Respuesta a mensajes de LDA
		} else {
			return false;
		}
	}

	/**
	 * Prefixes the localized "new message" string and a colon before the text.
	 */
	private void speakMessage(String message) throws InterruptedException {
		speakOut(getString(R.string.new_message) + ": " + message);
	}

	@Override
	public void onInit(int status) {
	}

	/**
	 * QUEUE_FLUSH drops anything still queued. On ERROR a fresh engine is created and the text is
	 * spoken once more at once, without checking the second result; only the first result code is
	 * logged.
	 */
	private void speakOut(String message) throws InterruptedException {
		int result = tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
		String text = "code: " + result;
		if (result == TextToSpeech.ERROR) {
			tts = new TextToSpeech(this, this);
			tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
		}
		android.util.Log.d("TextToSpeech result: ", text);
	}

	/**
	 * There is no isActive check here; showIncomingService does that on the UI thread. The event
	 * is always treated as new, using the service's own state.
	 */
	public void OnNewIncomingService(final CService service) {
		runOnUiThread(new Runnable() {
			public void run() {
				EfiActivity.this.showIncomingService(service, true, service.getState());

			}

		});
	}

	/**
	 * Order of work: return if not current or on the pictures screen, set the current service from
	 * the Business map, then either refresh the status screen or build the dialog and post a
	 * notification.
	 */
	private void showIncomingService(final CService service, boolean isNew, ServiceState serviceStatus) {
		try {
			if (!isActive())
				return;
			if (getThis() instanceof PicturesActivity) // No notificamos de asignación de expediente si se están mostrando imágenes para este
														// servicio
				return;
			// The current service is looked up by id in Business's own collection, not taken from
			// the event object.
			Global.business().currentService = Global.business().getServices().get(service.id);
			// The status screen only refreshes itself; it shows no dialog and posts no
			// notification.
			if (getThis() instanceof ServiceStatusActivity) {
				((ServiceStatusActivity) getThis()).refreshStatus();
			} else {
				if (getThis() instanceof ServiceListActivity)
					((ServiceListActivity) getThis()).updateServiceList();
				String titulo;
				String texto;
				// A new, non-canceled service gets the "new service" title with number and
				// company. Otherwise the status-change text is used, with the status in Spanish.
				// Example: calls from OnNewChangeStatusService pass isNew false, so they always
				// take the second branch.
				if (isNew && serviceStatus != null && serviceStatus != ServiceState.canceled) {
					titulo = getString(R.string.new_service);
					texto = getString(R.string.service_incoming_advice).replace("(EXPEDIENTE)", service.number).replace("(COMPAÑIA)",
							service.company);
				} else {
					titulo = getString(R.string.new_status_change);
					texto = getString(R.string.status_change_advice).replace("(EXPEDIENTE)", service.number).replace("(ESTADO)",
							Language.translateStatusToSpanish(serviceStatus));
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(EfiActivity.this);
				builder.setMessage(texto).setTitle(titulo).setCancelable(true)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Only an AutomaticServiceActivity closes itself after OK.
								if (getThis() instanceof AutomaticServiceActivity
										|| getThis() instanceof AutomaticServiceActivity && service.state == ServiceState.canceled.getValue()) {
									finish();
								}
							}
						});
				// Canceled services get no "view service" button. The int field state is compared
				// with the enum's value.
				if (service.state != ServiceState.canceled.getValue())
					builder.setPositiveButton(R.string.ver_servicio, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Automatic and report screens are closed before the status screen opens,
						// so they are not left underneath it.
						if (getThis() instanceof AutomaticServiceActivity || getThis() instanceof ServiceReportActivity)
							finish();
						Intent i = new Intent(getThis(), ServiceStatusActivity.class);
						startActivity(i);
					}
				});
				AlertDialog dialog = builder.create();
				// When the screen is stopped, the dialog is not shown. A non-canceled service
				// opens the status screen instead, and the notification below is posted in both
				// cases.
				if (isOpen) {
					dialog.show();
				} else {
					if (service.state != ServiceState.canceled.getValue())
						startActivity(new Intent(getThis(), ServiceStatusActivity.class));
				}
				showNotification(ServiceListActivity.class, titulo, texto);
			}
		} catch (Exception ex) {
			Log.write(this, ex);
		}
	}

	/**
	 * Builds one line per service: number, status, plate and incident city, separated by spaces.
	 * An empty list shows an empty message.
	 */
	public void OnNewIncomingServiceAc(List<CServiceAc> services) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.write(EfiActivity.this, "Efi-CARSET: Nuevo servicio recibido");
					String texto = "";
					for (CServiceAc s : services)
						texto += s.number + " " + s.status + " " + s.vehiclePlate + " " + s.incidentCity + "\n";
					Utils.showMessage(EfiActivity.this, texto, "EvneVel");
				} catch (Exception e) {
					Log.write(EfiActivity.this, "No se puede mostrar mje de OnNewIncomingCarsetService: " + e.toString());
				}
			}
		});
	}

	/**
	 * Shows the received text unchanged; it is only logged if the message cannot be displayed.
	 */
	public void OnNewIncomingCarsetService(final String msje) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.write(EfiActivity.this, "Efi-CARSET: Nuevo servicio recibido");
					Utils.showMessage(EfiActivity.this, msje, "EvneVel");
				} catch (Exception e) {
					Log.write(EfiActivity.this, "No se puede mostrar mje de OnNewIncomingCarsetService: " + e.toString());
				}
			}
		});
	}

	/**
	 * For canceled or rejected states the id leaves servicesShowed. The loop stops at the first
	 * match, so a duplicate id would remain.
	 */
	public void OnNewChangeStatusService(final CService service, final ServiceState status) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					String texto;
					long idService = service.id;
					if (status == ServiceState.canceled || status == ServiceState.rejected) {
						for (Long id : Global.instance.servicesShowed) {
							if (idService == id) {
								Global.instance.servicesShowed.remove(idService);
								break;
							}
						}
					}
					// The language set by checkLanguage picks the status translation: "en" uses
					// English, and "es" or anything else uses Spanish.
					texto = getString(R.string.status_change_advice).replace("(EXPEDIENTE)", String.valueOf(service.number));
					if (Global.instance.language.equals("es"))
						texto = texto.replace("(ESTADO)", Language.translateStatusToSpanish(status));
					else if (Global.instance.language.equals("en"))
						texto = texto.replace("(ESTADO)", Language.translateStatusToEnglish(status));
					else
						texto = texto.replace("(ESTADO)", Language.translateStatusToSpanish(status));

					// With statusOpened false, the sound plays and showIncomingService builds its
					// own text, so the translated texto is used only in the dialog branch.
					if (!Global.instance.statusOpened) {
						Sound.play(getApplicationContext());
						showIncomingService(service, false, status);
					} else {
						// With statusOpened true, the status screen refreshes and a non-cancelable
						// dialog is shown. Its OK button stops the sound and closes the status
						// screen if the service's own state field is canceled.
						if (EfiActivity.this instanceof ServiceStatusActivity) {
							((ServiceStatusActivity) EfiActivity.this).refreshStatus();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(EfiActivity.this);
						builder.setMessage(texto);
						builder.setTitle("EvneVel");
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Sound.stop();
								if (EfiActivity.this instanceof ServiceStatusActivity && service.state == ServiceState.canceled.getValue()) {
									finish();
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
						Sound.play(getApplicationContext());
					}
				} catch (Exception ex) {
					Log.write(EfiActivity.this, ex);
				}
			}
		});
	}

	/**
	 * A single automatic service goes through the same path as a list.
	 */
	public void OnNewIncomingAutomaticService(CService service) {
		showIncomingAutomaticService(service);
	}

	/**
	 * Only the first element is used; an empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public void OnNewIncomingAutomaticService(List<CService> list) {
		// Se muestran como si fueran uno con la primera en la lista
		showIncomingAutomaticService(list.get(0));
	}

	/**
	 * Opens the service list with a long toast and stops the alert sound. A notification is added
	 * only while statusOpened is false; the service itself is not shown.
	 */
	private void showIncomingAutomaticService(CService service) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent i = new Intent(getThis(), ServiceListActivity.class);
					startActivity(i);
					Toast.makeText(EfiActivity.this, getString(R.string.services_to_stimate), Toast.LENGTH_LONG).show();
					Sound.stop();
					if (!Global.instance.statusOpened) {
						Log.write(EfiActivity.this, "Se muestra la notificacion de servicios automáticos");
						showNotification(ServiceListActivity.class, getString(R.string.new_automatic_service), "Se han recibido servicios por estimar.");
					}
				} catch (Exception e) {
					Log.write(EfiActivity.this, e);
				}
			}
		});
	}

	/**
	 * When statusOpened is false, only the sound plays and no dialog appears. Otherwise the
	 * dialog's OK button just dismisses it, and the sound starts after show succeeds.
	 */
	public void OnExistUpdate() {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (!Global.instance.statusOpened) {
					Sound.play(getApplicationContext());
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(EfiActivity.this);
					builder.setMessage(getString(R.string.update_message)).setCancelable(false).setTitle(getString(R.string.new_message))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					AlertDialog dialog = builder.create();
					try {
						dialog.show();
						Sound.play(getApplicationContext());
					} catch (Exception ex) {
						Log.write(EfiActivity.this, ex);
					}
				}
			}
		});
	}

	/**
	 * Follows the same pattern as OnExistUpdate, except that OK opens ConfigurationActivity.
	 */
	public void OnDeviceNotRegistered() {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isActive() && Global.instance.statusOpened)
					return;
				if (!Global.instance.statusOpened) {
					Sound.play(getApplicationContext());
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(EfiActivity.this);
					builder.setMessage(getString(R.string.device_not_registered)).setCancelable(false).setTitle(getString(R.string.new_message))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent i = new Intent(EfiActivity.this, ConfigurationActivity.class);
									startActivity(i);
								}
							});
					AlertDialog dialog = builder.create();
					try {
						dialog.show();
						Sound.play(getApplicationContext());
					} catch (Exception ex) {
						Log.write(EfiActivity.this, ex);
					}
				}
			}
		});
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void OnUpdateService(CService service) {

	}

	/**
	 * Drops the id from servicesShowed, then shows the message with [EXPEDIENTE] replaced by the
	 * service number. OK stops the sound and closes an automatic-service screen.
	 */
	public void OnServiceAlreadyAccepted(final CService service) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (Global.instance.servicesShowed.contains(service.id))
					Global.instance.servicesShowed.remove(service.id);
				Utils.showMessage(EfiActivity.this, getString(R.string.service_already_accepted).replace("[EXPEDIENTE]", service.number), "EvneVel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								dialog.dismiss();
								Sound.stop();
								if (getThis() instanceof AutomaticServiceActivity) {
									finish();
								}
							}
						});
				try {
					Sound.play(getApplicationContext());
				} catch (Exception ex) {
					Log.write(EfiActivity.this, ex);
				}
			}
		});
	}

	/**
	 * The dialog is shown only when it is not already visible, the activity is not finishing and
	 * this screen is current.
	 */
	protected void showConfirmacionConductorLDA() {
		if (conductorConfirmDialog == null)
			conductorConfirmDialog = createAvisoConductorLDA();
		if (!conductorConfirmDialog.isShowing() && !isFinishing() && isActive()) {
			conductorConfirmDialog.show();
		}
	}

	/**
	 * Unlike the confirmation dialog, this one does not require the screen to be current.
	 */
	protected void showInfoConductorLDA() {
		if (conductorInfoDialog == null)
			conductorInfoDialog = createInfoConductorLDA();
		if (!conductorInfoDialog.isShowing() && !isFinishing()) {
			conductorInfoDialog.show();
		}
	}

	/**
	 * Cuando se recibe el conductor y grúa que estarán realizando el servicio, si se trata de un colaborador LDA se comprobarán
	 * los datos por si se requiere confirmarlos con el colaborador
	 * @param towTruck grúa asignada
	 * @param driver conductor asignado
	 * @param driverPic foto del conductor
	 * @throws Exception si se produce algún error
	 */
	public void OnAssignedTowAndDriver(String towTruck, String driver, String driverPic) throws Exception {
		if (!isActive())
			return;
		// driverBack holds the last driver seen. The first value is only stored, while a change
		// from a known driver forces confirmation. Example: back "A" and driver "B" set the force
		// flag and store "B".
		if (Global.business().getDriverBack() == null || !Global.business().getDriverBack().equals(Global.business().getDriver())) {
			if (Global.business().getDriverBack() != null)
				forzarConfirmarConductorLDA = true;
			Global.business().setDriverBack(Global.business().getDriver());
		}
		// A null or blank tow truck counts as none. For example "  " trims to empty and sets
		// sinGruaAsignada.
		Global.instance.sinGruaAsignada = (towTruck == null || towTruck.trim().isEmpty());
		// The flag updates above happen on the caller's thread; only the dialogs and the bar
		// changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				onAssignedTowAndDriverUI();
			}
		});

	}

	/**
	 * The no-tow-truck and connection-lost cases return early, so the driver confirmation and the
	 * update check run only when the bar is set to OK.
	 */
	private void onAssignedTowAndDriverUI() {
		if (Global.instance.sinGruaAsignada) {
			OnEvneVelConnectionLost(EfiEvent.ALERTA_SIN_GRUA);
			return;
		} else if (Global.instance.evneVelConnectionLost) {
			OnEvneVelConnectionLost(EfiEvent.ALERTA_DESCONEXION_EFI);
			return;
		} else {
			OnEvneVelConnectionLost(EfiEvent.ALERTA_OK);
		}

		if (Global.business().isColaboradorLDA()) {
			// Si el colaborador es de LDA pueden surgir dos avisos, uno diario indicando la grúa del día y conductor y otro, indicando que el conductor
			// ha cambiado y se debe confirmar que es correcto
			String driverPicture = Global.business().getDriverPic();
			// The PNG data-URI prefix is stripped before Base64 decoding. A decoding exception
			// leaves the photo null, and the dialogs then show the default user icon.
			if (driverPicture != null && !driverPicture.isEmpty()) {
				try {
					String base64Data = driverPicture.replace("data:image/png;base64,", "");
					byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
					conductorBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				} catch (Exception e) {
					conductorBitmap = null;
					Log.write(EfiActivity.this, "LDA_Facetruck warning: " + e.toString());
				}
			} else {
				conductorBitmap = null;
			}

			if (EfiActivity.this instanceof AssignDeviceActivity) {
				// Desde la actividad para asignar conductor y grúa siempre se pide confirmar
				showConfirmacionConductorLDA();
			} else {
				// Any one of three causes triggers the dialog: a forced change, no confirmation
				// yet, or the notice hour with the daily notice not yet shown. Example: at 7:30
				// with the flag false it shows once and sets the flag, and an event at 8 clears
				// it.
				if (forzarConfirmarConductorLDA || !conductorConfirmadoLDA
						|| (getCurrentHour() == AVISO_LDA_FACETRUCK_HOUR && !avisoDiarioMostradoLDA)) {
					// Se ha cambiado el conductor, no se ha confirmado aún o toca el aviso diario: se muestra la información del conductor y grúa
					forzarConfirmarConductorLDA = false;
					if (getCurrentHour() == AVISO_LDA_FACETRUCK_HOUR && !avisoDiarioMostradoLDA) {
						avisoDiarioMostradoLDA = true;
					}
					showConfirmacionConductorLDA();
				}
				// Pasada la hora del aviso diario se quita el flag para volver a mostrarlo al día siguiente
				if (getCurrentHour() > AVISO_LDA_FACETRUCK_HOUR)
					avisoDiarioMostradoLDA = false;
			}
		} else {
			// Non-LDA collaborators get a single remote update check per activity instance instead
			// of the driver dialogs.
			if (!actualizarMasAdelante) {
				actualizarMasAdelante = true;
				Business.remoteConfig().checkUpdates(EfiActivity.this);
			}
		}
	}

	/**
	 * Returns the local hour of day from 0 to 23.
	 */
	protected int getCurrentHour() {
		Calendar c = Calendar.getInstance();
		Date date = new Date();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	protected AlertDialog createAvisoConductorLDA() {
		return createAvisoConductorLDAAux(true);
	}

	protected AlertDialog createInfoConductorLDA() {
		return createAvisoConductorLDAAux(false);
	}

	/**
	 * The confirm variant offers "yes, it's me" and change. The info variant offers close and
	 * change, and hides the explanatory message.
	 */
	protected AlertDialog createAvisoConductorLDAAux(boolean confirmar) {
		Builder builder = new Builder(this);
		if (confirmar) {
			builder.setPositiveButton("Sí, soy yo", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// El colaborador ha confirmado que es él conductor asignado, indicamos que ya no hay que forzar confirmar el conductor y ya no lo iremos
					// pidiendo
					confirmarConductorCorrecto();
				}
			}).setNegativeButton("Cambiar", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startAssignDeviceActivity();
				}
			});
		} else {
			builder.setNegativeButton("Cerrar", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setPositiveButton("Cambiar", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startAssignDeviceActivity();
				}
			});
		}
		// The custom view is set after create and the title feature is dropped before the first
		// show. setCancelable(false) leaves the buttons as the only way out.
		final AlertDialog dialog = builder.create();
		dialog.setView(getLayoutInflater().inflate(R.layout.activity_aviso_conductor_lda, null));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		// The views are filled on every show because the dialog instance is reused. Each show then
		// picks up the current driver, tow truck and photo.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				ImageView infoImageView = (ImageView) dialog.findViewById(R.id.avisoConductorImageView);
				if (conductorBitmap != null) {
					infoImageView.setImageBitmap(conductorBitmap);
				} else {
					infoImageView.setImageDrawable(getResources().getDrawable(R.drawable.user_icon));
				}
				TextView infoConductorTextView = (TextView) dialog.findViewById(R.id.infoAvisoConductorTextView);
				infoConductorTextView.setText(Global.business().getDriver());
				TextView infoGruaTextView = (TextView) dialog.findViewById(R.id.infoAvisoGruaTextView);
				infoGruaTextView.setText(getString(R.string.lblGrua) + Global.business().getTowTruck());
				TextView infoMessageTextView = (TextView) dialog.findViewById(R.id.mensajeAvisoConductorTextView);
				if (!confirmar) {
					infoMessageTextView.setVisibility(View.GONE);
				}
			}
		});
		return dialog;
	}

	/**
	 * After confirmation the dialog returns only through the force flag or the daily notice.
	 */
	protected void confirmarConductorCorrecto() {
		conductorConfirmadoLDA = true;
		forzarConfirmarConductorLDA = false;
	}

	/**
	 * Only the confirmation dialog is dismissed before AssignDeviceActivity opens; on that screen
	 * every tow/driver event asks for confirmation.
	 */
	protected void startAssignDeviceActivity() {
		if (conductorConfirmDialog != null) {
			conductorConfirmDialog.dismiss();
		}
		Intent i = new Intent(EfiActivity.this, AssignDeviceActivity.class);
		startActivity(i);
	}

	/**
	 * Runs from the task's onPostExecute, already on the UI thread, so nothing is posted. The
	 * message is skipped while a service is current; OK closes service screens or refreshes the
	 * list.
	 */
	private void showAxaTimeoutMessage(final int idService) {
		if (!isActive())
			return;
		if (Global.business().currentService == null) { // No se debe mostrar si estamos en un servicio
			Utils.showMessage(this, getString(R.string.timeout_axa_service).replace("[ID]", "" + idService), "EvneVel",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							dialog.dismiss();
							Sound.stop();
							if (getThis() instanceof ServiceActivity || getThis() instanceof ServiceStatusActivity)
								finish();
							else if (getThis() instanceof ServiceListActivity)
								((ServiceListActivity) getThis()).updateServiceList();
						}
					});
		}
	}

	/**
	 * The same dialog logic as showAxaTimeoutMessage, posted to the UI thread and with its own
	 * message text.
	 */
	public void OnServiceInOtherDevice(final int idService) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (Global.business().currentService == null) { // No se debe mostrar si estamos en un servicio
					Utils.showMessage(EfiActivity.this, getString(R.string.service_in_other_device).replace("[ID]", "" + idService), "EvneVel",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									dialog.dismiss();
									Sound.stop();
									if (getThis() instanceof ServiceActivity || getThis() instanceof ServiceStatusActivity)
										finish();
									else if (getThis() instanceof ServiceListActivity)
										((ServiceListActivity) getThis()).updateServiceList();
								}
							});
				}
			}
		});
	}

	/**
	 * The history request runs in the background, and the timeout message is shown afterwards,
	 * whatever the request returned.
	 */
	public void OnAxaServiceTimeout(final int idService) {
		new AxaTimoutHistoryTask().execute(idService);
	}

	/**
	 * The parameter carries an ALERTA_* event, not a boolean. Every alert except OK also posts a
	 * notification that opens MainActivity. A missing MainLayout view makes requestLayout throw,
	 * which is logged after the background has already changed.
	 */
	public void OnEvneVelConnectionLost(final EfiEvent connected) {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					View myView = findViewById(R.id.MainLayout);
					if (connected == EfiEvent.ALERTA_OK) {
						EfiActivity.this.mainBottomLayout.setBackgroundResource(R.drawable.main_connected);
					} else if (connected == EfiEvent.ALERTA_DESCONEXION_INTERNET) {
						EfiActivity.this.mainBottomLayout.setBackgroundResource(R.drawable.main_disconnected);
						showNotification2(MainActivity.class, "Alerta de desconexión", "No dispone de conexión a internet.");
					} else if (connected == EfiEvent.ALERTA_DESCONEXION_EFI) {
						EfiActivity.this.mainBottomLayout.setBackgroundResource(R.drawable.main_disconnected);
						showNotification2(MainActivity.class, "Alerta de desconexión", "Alerta de desconexión del servidor EvneVel.");
					} else if (connected == EfiEvent.ALERTA_SIN_GRUA) {
						EfiActivity.this.mainBottomLayout.setBackgroundResource(R.drawable.main_disconnected);
						showNotification2(MainActivity.class, "Alerta de EvneVel", "No tiene ninguna grúa asignada. No podrá recibir servicios.");
					}

					myView.requestLayout();
				} catch (Exception ex) {
					Log.write(EfiActivity.this, ex);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the sending icon; nothing hides it here, and OnFrameSent or OnFrameFailed replace it
	 * later.
	 */
	public void OnFrameStart() {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (imageViewEnvio != null) {
					imageViewEnvio.setVisibility(View.VISIBLE);
					imageViewEnvio.setImageResource(R.drawable.framesending3);
				}
			}
		});
	}

	/**
	 * The sleep blocks whichever thread called this method for one second between posting the OK
	 * icon and posting its hiding.
	 */
	public void OnFrameSent() {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				Log.write(EfiActivity.this, "FRAME SENT EFIACTIVITY==========");
				if (imageViewEnvio != null) {
					imageViewEnvio.setVisibility(View.VISIBLE);
					imageViewEnvio.setImageResource(R.drawable.frameok);
				}
			}
		});

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.write(this, e);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (imageViewEnvio != null)
					imageViewEnvio.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * The same one-second show-then-hide sequence as OnFrameSent, with the failure icon.
	 */
	public void OnFrameFailed() {
		if (!isActive())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (imageViewEnvio != null) {
					imageViewEnvio.setVisibility(View.VISIBLE);
					imageViewEnvio.setImageResource(R.drawable.framefail);
				}
			}
		});

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.write(this, e);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (imageViewEnvio != null)
					imageViewEnvio.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Fetches the collaborator info again; the task's onPostExecute re-evaluates the connection
	 * layout.
	 */
	public void reintentarConexion() {
		new GetColaboradorInfoTask().execute();
	}

	/**
	 * Signature fits a View click handler; it starts voice recognition.
	 */
	public void onClickMicrofono(View v) {
		startVoiceRecognitionActivity();
	}

	/**
	 * Compares exact classes, so any instance of the resumed class counts as active, while a
	 * subclass or superclass of it does not.
	 */
	public boolean isActive() {
		return getClass() == Business.currentActivity;
	}

	/**
	 * Default false; subclasses return true to set Global.instance.obtainSvcAc in onCreate.
	 */
	protected boolean isSvcAc() {
		return false;
	}

	/**
	 * The title is "Expediente " plus the number, with a suffix for two specific companies.
	 * Example: number "123" and numServicioRACC "9" give "Expediente 123/9"; the other case
	 * appends "-" plus tipoPoliza.
	 */
	protected void checkServiceTitle() {
		if (Global.business() == null)
			return;
		CService sd = Global.business().currentService;

		if (sd != null) {
			String texto = sd.number;
			if (sd.company.equals("RACC") || sd.business.equals("RACC"))
				texto = sd.number + "/" + sd.numServicioRACC;
			else if (sd.company.equals("EUROP"))
				texto = sd.number + "-" + sd.tipoPoliza;
			setTitle("Expediente " + texto);
		}
	}

	protected ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * NOSENSOR ignores the rotation sensor; FULL_SENSOR in enableScreenRotation allows all four
	 * orientations.
	 */
	protected void disableScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	protected void enableScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * Matches the locale's display name, which is written in that locale's own language. Example:
	 * "español (España)" gives "es" and "English (United States)" gives "en"; anything else falls
	 * back to "es".
	 */
	protected void checkLanguage() {
		if (Global.instance == null)
			return;
		String lang = getResources().getConfiguration().locale.getDisplayName();

		if (lang.toLowerCase().contains("español"))
			Global.instance.language = "es";
		else if (lang.toLowerCase().contains("english"))
			Global.instance.language = "en";
		else // en portugues se usara español como lenguaje predeterminado
			Global.instance.language = "es";
	}

	/**
	 * Petición en segundo plano de los datos básicos de un colaborador
	 */
	private class GetColaboradorInfoTask extends AsyncTask<Void, Void, CUserInfo> {

		/**
		 * The non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * Starts from an empty CUserInfo so that a failed request still returns a non-null object,
		 * while errorConexionServidor marks the failure for checkConnectionLayout.
		 */
		@Override
		protected CUserInfo doInBackground(Void... params) {
			CUserInfo userInfo = new CUserInfo();
			try {
				userInfo = Global.business().getInfoUsuario();
			} catch (Exception e) {
				Global.instance.errorConexionServidor = true;
				e.printStackTrace();
			} finally {
				return userInfo;
			}
		}

		/**
		 * Stores the result and refreshes the connection bar. When a driver is present, it forces
		 * the driver confirmation and replays the assignment with the values held by Business,
		 * which still returns early if this screen is not current.
		 */
		@Override
		protected void onPostExecute(CUserInfo result) {
			progressDialog.dismiss();
			Global.business().userInfo = result;
			checkConnectionLayout();
			if (Global.business().userInfo.driver != null && !Global.business().userInfo.driver.isEmpty()) {
				forzarConfirmarConductorLDA = true;
				try {
					OnAssignedTowAndDriver(Global.business().getTowTruck(), Global.business().getDriver(), Global.business().getDriverPic());
				} catch (Exception e) {
					Log.write(EfiActivity.this, e.toString());
				}
			}

		}
	}

	/**
	 * Carries the service id from the background request to the timeout message shown on the UI
	 * thread.
	 */
	private class AxaTimoutHistoryTask extends AsyncTask<Integer, String, String> {

		/**
		 * Saved in doInBackground so onPostExecute can pass the same id to showAxaTimeoutMessage.
		 */
		int idService;

		@Override
		protected String doInBackground(Integer... params) {
			this.idService = params[0];
			// Only the first parameter is read; the request uses the device id and tow truck from
			// Business.
			return Global.ws().axaTimeoutHistory(Global.business().getDeviceId(), Global.business().getTowTruck(), this.idService);
		}

		@Override
		protected void onPostExecute(String result) {
			showAxaTimeoutMessage(this.idService);
		}
	}
}
