/*
 * Central business layer of the app. One instance is built from an Android Context; it owns the
 * local database, GPS, locator, connection and server objects. It also keeps in-memory maps of
 * services, incoming messages and bases that mirror database rows. Server callbacks such as
 * onNewIncomingService, onNewChangeStatusService and onNewIncomingMessage update those maps,
 * persist objects with save or delete, show notifications and pass the event to registered
 * EfiActivity listeners through executeAllEfiListeners. UI calls such as updateStatusService,
 * sendRis or assignDevice go the other way, identifying the device by getSerialNumber or the
 * cached deviceId. The constructor must complete first, because it creates the database, starts
 * the locator and reloads saved state.
 */
package com.evnevel.business;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.EfiActivity.EfiEvent;
import com.evnevel.activities.eficarset.CarsetListActivity;
import com.evnevel.activities.messages.MessagesInboxActivity;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.business.tecofisa.CTecofisaLocation;
import com.evnevel.business.tecofisa.CTecofisaLocationContainer;
import com.evnevel.business.tecofisa.CTecofisaPicture;
import com.evnevel.business.tecofisa.CTecofisaPictureContainer;
import com.evnevel.business.tecofisa.CTecofisaService;
import com.evnevel.comunication.GCM.GCM;
import com.evnevel.comunication.Server;
import com.evnevel.comunication.firebase.CloudStorage;
import com.evnevel.comunication.firebase.RemoteConfig;
import com.evnevel.data.LocalDB;
import com.evnevel.utils.PowerManager;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Device;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Language;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.NotificationManagement;
import com.evnevel.utils.common.Sound;
import com.evnevel.utils.connection.Connection;
import com.evnevel.utils.gps.CoordPoint;
import com.evnevel.utils.gps.Distances;
import com.evnevel.utils.gps.Gps;
import com.evnevel.utils.gps.Locator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import evnevel.com.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elvodex.com.efilocation.EfiLocation;
import elvodex.com.efilocation.model.CLocation;

/**
 * Holds mutable shared state (maps, lists, currentService, userInfo) that callbacks and UI code
 * change directly. Only listener dispatch is synchronized on this instance.
 */
public class Business {

	public static Class currentActivity;

	/**
	 * The static field is shared by every Business instance. It is created on the first call to
	 * cloudStorage() and reused after that.
	 */
	private static CloudStorage cloudStorage = null;
	public static CloudStorage cloudStorage() {
		if (cloudStorage == null)
			cloudStorage = new CloudStorage();
		return cloudStorage;
	}

	/**
	 * Lazily created and shared like cloudStorage. enviarLlegadaAutomaticaAxa reads its
	 * axaDistanciaLlegadaAutomatica value to decide whether the automatic arrival is sent at all.
	 */
	private static RemoteConfig remoteConfig = null;
	public static RemoteConfig remoteConfig() {
		if (remoteConfig == null)
			remoteConfig = new RemoteConfig();
		return remoteConfig;
	}

	/**
	 * carsetService is set through setCarsetService. carsetServiceJSON is set through
	 * setCarsetServiceJSON, which strips every backslash from the incoming text.
	 */
	public CarsetService carsetService;
	public String carsetServiceJSON;

	/**
	 * Created by createDB during construction. Every save, delete and select in this class goes
	 * through the tables it exposes, so it must exist before readDataFromDb runs.
	 */
	public LocalDB localDB;

	/**
	 * This getter and the ones below return an empty string while userInfo is still null, instead
	 * of failing, so screens can show them before the collaborator data has been loaded.
	 */
	public String getColaboradorName() {
		return userInfo == null ? "" : userInfo.colaboradorName;
	}

	public String getColaboradorPass() {
		return userInfo == null ? "" : userInfo.colaboradorPass;
	}

	/**
	 * Returns the live map, not a copy. updateDownloadBasesInformation and onBasesListDownloaded
	 * replace the field with a new map, so a reference kept by a caller can go stale.
	 */
	public Map<Integer, CBase> getBases()
	{
		return bases;
	}
	private Integer confirmLocation = -1;
	private Integer connectionAlert = 1;
	public InsertEmailActivity.ReportType reportToSend;
	public String getTowTruck() {
		return userInfo == null ? "" : userInfo.towtruck;
	}

	public String getDriver() {
		return userInfo == null ? "" : userInfo.driver;
	}
	/**
	 * The value is dropped when userInfo has not been loaded yet.
	 */
	public void setDriverBack(String back)
	{
		if (userInfo != null)
			userInfo.driverBack = back;
	}

	public String getDriverBack() {
		return userInfo == null ? "" : userInfo.driverBack;
	}

	public String getDriverPic() {
		return userInfo == null ? "" : userInfo.driverPic;
	}
	private String soundPath = "";

	private int soundActive = -1;
	private boolean trackingActive = true;

	private boolean controlVoiceActive = true;

	/**
	 * Incoming messages keyed by message id. The map is filled from the mensajesEntrantes table at
	 * startup, and onNewIncomingMessage uses containsKey on it to ignore messages it has already
	 * received.
	 */
	private Map<Integer, CMessageIn> messages = new HashMap<>();

	/**
	 * Starts as an empty message so getCurrentMessage has an object to return before
	 * setCurrentMessage is first called.
	 */
	private CMessageIn currentMessage = new CMessageIn();

	/**
	 * Services keyed by service id, mirroring the servicios table. Code that adds or removes
	 * entries here also saves or deletes the matching row, so the two stay aligned across
	 * restarts.
	 */
	private Map<Integer, CService> services = new HashMap<>();

	/**
	 * Keyed by the listener's class, so there is at most one registered listener per activity
	 * class. Dispatch reads it under synchronized(this).
	 */
	volatile HashMap<Class, EfiActivity> efiListeners = new HashMap<>();

	private TelephonyManager tm;
	private PowerManager pm;
	private WifiManager wimanager = null;
	/**
	 * Set once in the constructor from getSerialNumber. It stays empty if the phone-state
	 * permission was missing at that moment, even if the permission is granted later. Many web
	 * service calls and getNrotel use it.
	 */
	private String deviceId = "";
	/**
	 * Filled only by addStimatedServices, keyed by service id.
	 */
	private Map<Integer, CService> servicesProcesed = new HashMap<>();
	private Gps gps;
	private Locator locator;
	private Connection modem;
	private Server server;
	/**
	 * Created on first use by checkPushActive and reused for later registrations.
	 */
	private GCM gcm = null;
	/**
	 * Starts true. onDeviceNotRegistered sets it false; onDeviceRegistered and a successful
	 * addDevice set it back to true.
	 */
	private boolean deviceRegistered = true;
	/**
	 * Both fields start at construction time with the internet-disconnect alert.
	 * onEvneVelConnectionLost is the only method that changes them.
	 */
	private Calendar lastDateConnection;
	private EfiActivity.EfiEvent conectionStatus;
	/**
	 * errors stays null until the first addError. pids starts as an empty list. getJsonDiagnostic
	 * serialises both.
	 */
	public List<COBDError> errors;
	public List<CPID> pids = new ArrayList<>();
	/**
	 * Ids of services whose RIS was queued by sendRis in this session.
	 */
	private ArrayList<Integer> RisRealized = new ArrayList<>();
	private Map<Integer, CBase> bases = new HashMap<>();
	private ArrayList<Integer> ids_servicios_eliminados_mutua = new ArrayList<>(); //campo que almacena todos los id de servicios de la mutua que se han eliminado debido a que llego el tiempo a 0 y que si vuelven a llegar en una trama se ignoren
	public String emailToSendReport = "";
	/**
	 * The service the UI is working on. Several senders below read its id and fields and require
	 * it to be set. onServiceInOtherDevice and timeoutAxaService clear it.
	 */
	public	CService currentService;
	/**
	 * Stays null until it is assigned from outside this class. Most getters and flag checks guard
	 * against null, but onAssignedTowAndDriver and setAssignedTowAndDriver do not.
	 */
	public CUserInfo userInfo;

	/**
	 * Stays null until the first silenciarServicio call. Holds ids of services whose alert the
	 * user muted.
	 */
	public List<Integer> serviciosSilenciados;

	/**
	 * Construction order matters. The database must exist before readDataFromDb; gps and modem
	 * must exist before server; server and deviceId must exist before the locator; readDataFromDb
	 * resends queued items through the server. An exception from createDB aborts construction.
	 */
	public Business(Context context) throws Exception {

		lastDateConnection = Calendar.getInstance();
		conectionStatus = EfiActivity.EfiEvent.ALERTA_DESCONEXION_INTERNET;

		// The location library is initialised first, before any GPS or locator object is created.
		EfiLocation.init(context, "Google");

		// The lookups of the phone and wifi managers are only logged if they fail. In that case tm
		// stays null.
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		} catch (Exception e) {
			Log.write(context, "Error al leer el id o imei del dispositivo. " + e);
		}

		pm = new PowerManager(context);

		createDB(context);
		gps = new Gps(context);
		modem = new Connection(context);

		// The lambda APN flag depends on the device id, so tm must already be set. The flag is
		// passed to Server once and is not checked again later.
		boolean lambdaApn = isLambdaApn(context);
		server = new Server(context, modem, lambdaApn);
		deviceId = getSerialNumber(context);
		locator = new Locator(context, server, deviceId, gps, modem, Utils.getSoftwareVersion(context));
		// The locator starts periodic sending right away, using the server, deviceId and gps
		// created above.
		locator.start();

		Log.write(context, "Iniciamos la aplicación");

		// Runs after the server and locator exist, because it resends unconfirmed messages,
		// pending outgoing messages and queued RIS requests.
		readDataFromDb(context);

		String sdCard = Environment.getExternalStorageDirectory().toString();

		// The sounds folder is created on external storage at every start. mkdirs does nothing
		// when the folder already exists.
		new File(sdCard + "/EvneVel/Sounds").mkdirs();

		// Reports the OS release and device name to the server at every start. An exception here
		// makes the constructor throw.
		sendDeviceInformation(context, android.os.Build.VERSION.RELEASE, Device.getDeviceName());
	}

	/**
	 * Resets the database only. The in-memory services, messages and bases maps keep their
	 * contents.
	 */
	public void clearDB(Context context)
	{
		localDB.reset(context);
	}

	public String getAPN (Context context){
		return modem.getAPN(context);
	}

	/**
	 * Asks the connection layer whether this device id is set up for the lambda APN. The answer
	 * controls how the Server is built.
	 */
	public boolean isLambdaApn (Context context) {
		return modem.getDeviceWithLambdaAPN(getSerialNumber(context));
	}

	public void createDB(Context context) throws Exception {
		localDB = new LocalDB(context);
	}

	/**
	 * Rebuilds the in-memory maps from the database and replays work that was queued before the
	 * last shutdown. Everything runs inside one try, so an exception at any stage skips the stages
	 * after it and is only logged.
	 */
	private void readDataFromDb(Context context) {

		try {
			List<CService> insertedServices = localDB.servicios.selectAll();

			String servicesInDb = "";
			for (CService insertedService : insertedServices) {
				services.put(insertedService.id, insertedService);

				// Builds the log text, for example "12, 15, " for services 12 and 15.
				servicesInDb = servicesInDb.concat(insertedService.id + ", ");
			}
			Log.write(context, "Servicios cargados: " + servicesInDb);

			List<CMessageIn> insertedMessages = localDB.mensajesEntrantes.selectAll();
			for (CMessageIn insertedMessage : insertedMessages) {
				messages.put(insertedMessage.id, insertedMessage);

				// Messages whose receipt was never confirmed (confirmed == 0) are confirmed again
				// at startup. The call uses getNrotel, which returns the cached deviceId.
				if (insertedMessage.confirmed == 0) {
					server.sendMessageConfirmation(getNrotel(), String.valueOf(insertedMessage.id));
				}
			}

			// Pending outgoing messages are resent with their original timestamp. The rows stay in
			// the table until onMessageSent deletes them.
			List<CMessageOut> insertedMessagesOut = localDB.mensajesPendientes.selectAll();
			for (CMessageOut insertedMessageOut : insertedMessagesOut) {
				server.sendMessage(getSerialNumber(context), "0", insertedMessageOut.text, EfiDate.ToDateTime(insertedMessageOut.dateTimeMessage));
			}


			// Queued RIS requests are resent. Each row stays until onRisSent deletes it, so a
			// request can go out again on every start until that happens.
			List<CRisToSend> insertedRisToSend = localDB.risToSend.selectAll();
			for (CRisToSend toSend : insertedRisToSend) {
				server.sendRis(context, getSerialNumber(context), toSend.id, toSend.sender, toSend.expedient, toSend.intervention, toSend.json, toSend.email);
			}

			updateDownloadBasesInformation(context);

		} catch (Exception e) {
			Log.write(context, e);
		}
	}

	//Bases
	public void updateDownloadBasesInformation(Context context) throws Exception {
		// Clears the map before the request, so bases is empty until onBasesListDownloaded stores
		// the downloaded set. downloadBasesInformation does not fill the map itself.
		bases = new HashMap<>();
		downloadBasesInformation(context);
	}


	/**
	 * Evaluated on every call. It returns the telephony device id only while READ_PHONE_STATE is
	 * granted, and "" otherwise. Unlike the cached deviceId, its result changes once the
	 * permission is granted.
	 */
	private String getSerialNumber(Context context) {

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			return tm.getDeviceId();
		}

		return "";
	}

	public CMessageIn getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(CMessageIn message) {
		currentMessage = message;
	}

	/**
	 * Returns the live map, so changes made by callers also affect this class.
	 */
	public Map<Integer, CService> getServices() {
		return services;
	}

	public Map<Integer, CMessageIn> getIncomingMessages() {
		return messages;
	}

	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	///SERVICES

	public boolean rejectAutomaticService(Context context, int idService, String reason) {

		// Sends the rejection with its reason and returns the server's boolean result unchanged.
		return server.sendRejectAutoService(getSerialNumber(context), idService, reason);

	}

	/**
	 * Returns the server's raw reply. The caller must interpret the accepted delay in minutes and
	 * the base id.
	 */
	public String acceptAutomaticService(Context context, int idService, int minutes, String delayMotive, int idBase) {

		return server.sendAcceptAutoService(getSerialNumber(context), idService, minutes, delayMotive, idBase);

	}

	public void acceptAragService(Context context, int idService, String file, String codColab, Date acceptanceDate) {

		server.sendAcceptAragService(getSerialNumber(context), idService, file, codColab, acceptanceDate);

	}

	/**
	 * The gruas table is cleared only after the download succeeds, so a failed download keeps the
	 * old rows. A row that fails to save is logged and skipped, leaving the table partly filled.
	 */
	public void downloadTowTruks(Context context) throws Exception {

		ArrayList<CTowTruck> towTrucks = server.downloadTowTrucks(context, getSerialNumber(context));

		localDB.gruas.deleteAll();

		for (CTowTruck towTruck : towTrucks) {
			try {
				towTruck.save();
			} catch (Exception e) {
				Log.write(context, "Insertando grua SQLLite: " + e.toString());
			}
		}
	}

	/**
	 * Unlike downloadTowTruks, the drivers table is not cleared first, so rows from earlier
	 * downloads remain alongside the new ones.
	 */
	public void downloadDrivers(Context context) throws Exception {

		ArrayList<CDriver> drivers = server.downloadDrivers(getSerialNumber(context));

		for (CDriver driver : drivers) {
			try {
				driver.save();
				localDB.drivers.selectAll();
			} catch (Exception e) {
				Log.write(context, "Insertando gruista SQLLite: " + e.toString());
			}
		}

	}

	public void sendMessage(Context context, String message) throws Exception {
		Date now = new Date();

		// The outgoing message is stamped with the current device time.
		server.sendMessage(getSerialNumber(context), "0", message, now);

	}

	//Envia el diagnostico para el id del servicio recibido
	public String sendDiagnostic(Context context, int idService, String driverIgn) throws Exception {

		// The diagnostic JSON is built from the errors and pids held in memory at the time of the
		// call, not from stored data. The server's reply is returned as is.
		String json = getJsonDiagnostic(context, idService);

		return Global.ws().sendDiagnostic(getSerialNumber(context), idService, json, driverIgn);
	}



	public void sendReport(final Context context, final CService service) {

		// Identifies the device by the deviceId cached at construction, not by getSerialNumber.
		Global.ws().saveDamagePart(deviceId, service);

	}

	/**
	 * Builds JSON by string concatenation, with the shape
	 * {"errors":[...],"pids":[...],"freeze_frame":{"dtc":"...","pids":[...]}}. It reads errors and
	 * pids from Global.instance.business(). If an exception occurs, it logs it and returns the
	 * text built up to that point. If the failure comes before the first append, it returns "".
	 */
	public String getJsonDiagnostic(Context context, int idService){

		String json = "";

		try {

			List<COBDError> errors = Global.instance.business().errors;
			List<CPID> pids = Global.instance.business().pids;
			// A null pids list is replaced by an empty one, so the "pids" array is always written,
			// even if empty. The errors array is only filled when errors is non-null.
			if (pids == null)
				pids = new ArrayList<>();
			List<FreezeFrame> freezeFrames = Global.instance.business().getFreezeFrame(idService);

			FreezeFrame freezeFrame = null;
			if (freezeFrames.size() > 0)
				freezeFrame = freezeFrames.get(0);

			json = "{\"errors\":[";

			if (errors != null) {
				int i = 0;
				for (COBDError error : errors) {
					// Each error becomes an object with code, description, and fixed and
					// after_erase written as "1" or "0".
					json = json + "{\"code\":\"" + error.code + "\", \"description\":\"" + error.description + "\", \"fixed\":\"" + (error.fixed ? "1" : "0") + "\", \"after_erase\":\"" + (error.afterErase ? "1" : "0") + "\"}";

					// A comma follows every item except the last. With two errors, i=0 is below
					// size-1=1 and gets a comma; i=1 does not.
					if (i < errors.size() - 1)
						json = json + ",";
					i++;
				}
			}

			json = json + "],\"pids\":[";

			if (pids != null) {
				int i = 0;
				for (CPID pid : pids) {
					json = json + "{\"description\":\"" + pid.description + "\", \"value\":\"" + pid.value + "\", \"units\":\"" + pid.units + "\"}";

					if (i < pids.size() - 1)
						json = json + ",";
					i++;
				}
			}

			// As getFreezeFrame is written, its list always holds one frame, so the freeze_frame
			// object is always added.
			if (freezeFrame == null)
				json = json + "]}";
			else {

				json = json + "], \"freeze_frame\":{";

				// The dtc field joins the frame error's code and description as "code -
				// description".
				json = json + "\"dtc\":\"" + freezeFrame.error.code + " - " + freezeFrame.error.description + "\",";

				json = json + "\"pids\":[";

				int i = 0;
				for (CPID pid : freezeFrame.pids) {
					json = json + "{\"description\":\"" + pid.description + "\", \"value\":\"" + pid.value + "\", \"units\":\"" + pid.units + "\"}";

					if (i < freezeFrame.pids.size() - 1)
						json = json + ",";
					i++;
				}

				json = json + "]}}";

			}

		} catch (Exception e) {
			Log.write(context, "Error cargando datos diag: " + e.toString());
		}


		return json;
	}

	/**
	 * Builds the result in memory without reading storage: a single frame for idService holding
	 * one newly created CPID.
	 */
	private List<FreezeFrame> getFreezeFrame(int idService) {

		List<FreezeFrame> result = new ArrayList<>();

		FreezeFrame freezeFrame = new FreezeFrame();
		freezeFrame.idService = idService;

		CPID cpid = new CPID();
		freezeFrame.pids.add(cpid);

		result.add(freezeFrame);

		return result;
	}

	/**
	 * Copies only the address, incident coordinates, vehicle brand, model and plate, and contact
	 * name and telephone onto the stored service, then saves it. Other fields of the incoming
	 * object are ignored, and an id not in services changes nothing.
	 */
	public void updateService(CService service) throws Exception {

		CService oldService = services.get(service.id);

		if (oldService != null) {

			oldService.address = service.address;

			oldService.incidentGPSPositionX = service.incidentGPSPositionX;
			oldService.incidentGPSPositionY = service.incidentGPSPositionY;
			oldService.vehicleBrand = service.vehicleBrand;
			oldService.vehicleModel = service.vehicleModel;
			oldService.vehiclePlate = service.vehiclePlate;
			oldService.contactName = service.contactName;
			oldService.contactTelephone = service.contactTelephone;

			oldService.save();
		}
	}

	public String updateStatusService(Context context, CService service, ServiceState serviceState) throws Exception {

		// Passes null coordinates and location, so the full overload fills the coordinates from
		// the last valid GPS fix.
		return this.updateStatusService(context, service, serviceState, null, null, null );

	}

	public double getLastValidLatitude(){
		// Delegates to Gps. The value there is the last fix it kept as valid, not a fresh reading.
		return gps.getLastValidLatitude();
	}

	public double getLastValidLongitude(){
		return gps.getLastValidLongitude();
	}

	public void resetGuard()
	{
		// Clears both guard flags on the server. Does nothing if the server was never created.
		if (server != null) {
			server.setGuard(false);
			server.setAdvGuard(false);
		}
	}

	public boolean getGuard()
	{
		return server != null && server.getGuard();
	}

	public boolean isGuardAdvanced()
	{
		return server != null && server.getGuardAdv();
	}

	public void addError(COBDError error)
	{
		// The list is created on first use; deleteErrors later empties it but keeps the same list.
		if (errors == null)
			errors = new ArrayList<>();

		errors.add(error);
	}

	public void addPid(CPID pid)
	{
		if (pids == null)
			pids = new ArrayList<>();

		pids.add(pid);
	}

	public void deleteErrors()
	{
		if (errors != null)
			errors.clear();
	}

	public void deletePids()
	{
		if (pids != null)
			pids.clear();
	}

	private void preUpdateService(CService service) throws Exception {

		// Copies the eight state timestamps from the stored copy onto the incoming service, so a
		// server resend does not wipe times recorded on the device. It then replaces the map entry
		// and saves the new object. An id not yet stored returns without any change.
		CService savedService = Global.instance.business().services.get(service.id);

		if (savedService == null)
			return;

		service.dateTimeReceived = savedService.dateTimeReceived;
		service.dateTimeAcepted = savedService.dateTimeAcepted;
		service.dateTimeRejected = savedService.dateTimeRejected;
		service.dateTimeStarted = savedService.dateTimeStarted;
		service.dateTimeLocated = savedService.dateTimeLocated;
		service.dateTimeRepairing = savedService.dateTimeRepairing;
		service.dateTimeTranslating = savedService.dateTimeTranslating;
		service.dateTimeFinalized = savedService.dateTimeFinalized;


		Global.instance.business().services.put(service.id, service);
		service.save();
	}

	//Devuelve "OK" si se ha enviado el cambio de estado, el estado traducido si el servidor indica otro (E4)
	//o la respuesta de error E3, E8 o E9.
	public String updateStatusService(Context context, CService service, ServiceState serviceState, String gpsY, String gpsX, CLocation Clocation) throws Exception {

		// For a null state, it returns null without contacting the server. Otherwise it fills
		// missing coordinates from GPS, computes the action time, stamps the matching dateTime
		// field, adjusts the coordinates for the state, and then either finalizes or sends a
		// status change. It then interprets the reply.
		Log.write(context, "updateStatusService => " + service.id + " " + serviceState);
		if (serviceState == null)
			return null;

		// If GPS fails here, the error is logged and any coordinate still null stays null.
		try {
			if (gpsX == null)
				gpsX = String.valueOf(gps.getLastValidLongitude());
			if (gpsY == null)
				gpsY = String.valueOf(gps.getLastValidLatitude());
		} catch (Exception e) {
			Log.write(context, "updateStatusService gps error " + e.toString());
		}

		String dateTimeAction = "";
		try {
			// The action time is computed from the last valid latitude and longitude, in that
			// order. The LOCATED and FINALIZED cases recompute it from the coordinates they
			// choose.
			dateTimeAction = EfiDate.getCurrentUTCDateTimeString(context, gps.getLastValidLatitude(), gps.getLastValidLongitude());
		} catch (Exception e) {
			Log.write(context, "getCurrentUTCDateTimeString error " + e.toString());
		}

		String response = "";

		switch (serviceState.getValue()) {

			case ServiceState.SS_RECEIVED:
				service.dateTimeReceived = dateTimeAction;
				break;

			case ServiceState.SS_ACCEPTED:
				service.dateTimeAcepted = dateTimeAction;
				break;

			case ServiceState.SS_REJECTED:
				service.dateTimeRejected = dateTimeAction;
				// Rejection, repairing and transporting are sent with empty coordinates.
				gpsX = "";
				gpsY = "";
				break;

			case ServiceState.SS_STARTED:
				service.dateTimeStarted = dateTimeAction;
				break;

			case ServiceState.SS_LOCATED:
				service.dateTimeLocated = dateTimeAction;

				// For this entidad, the real incident position is either copied from the incident
				// position or taken from the given coordinates. With no coordinates and both
				// location providers off, "0","0" is sent.
				if (service.entidad.equals("LDA")) {
					//si la llegada es AUTO CERCANIA la posición real del incidente es la del incidente
					if (service.tipoLlegadaPercanceLDA != null && service.tipoLlegadaPercanceLDA.equals("AUTO CERCANIA")) {
						service.realIncidentGPSPositionX = service.incidentGPSPositionX;
						service.realIncidentGPSPositionY = service.incidentGPSPositionY;
					} else {
						if (gpsX == null || gpsX.equals("")) {

							if (!Gps.gpsLocationEnabled && !Gps.networkLocationEnabled) {
								gpsX = "0";
								gpsY = "0";
							} else {
								gpsX = String.valueOf(gps.getLastValidLongitude());
								gpsY = String.valueOf(gps.getLastValidLatitude());
							}
						}
						service.realIncidentGPSPositionX = gpsX;
						service.realIncidentGPSPositionY = gpsY;
					}
				} else {
					try {
						Log.write(context, "[service " + service.id + "] service.realIncidentGPSPosition ==>");
						// The position is only written while realIncidentGPSPositionX is non-null
						// and empty. A position recorded earlier is never overwritten. A longitude
						// of 0 counts as no fix and falls back to the last known location.
						if (!(service.realIncidentGPSPositionX == null) && service.realIncidentGPSPositionX.equals("")) {
							gpsX = String.valueOf(gps.getLastValidLongitude());
							gpsY = String.valueOf(gps.getLastValidLatitude());
							if (gps.getLastValidLongitude() == 0){
								Location last =gps.getLastKnownLocation(context);
								if (last != null){
									gpsY = "" + last.getLatitude();
									gpsX = "" + last.getLongitude();
								}
							}
							service.realIncidentGPSPositionX = gpsX;
							service.realIncidentGPSPositionY = gpsY;
						}
					} catch (Exception e) {
						Log.write(context, "service.realIncidentGPSPosition error " + e.toString());
					}
				}

				try {
					Log.write(context, "[service " + service.id + "] service.getCurrentUTCDateTimeString2 ==>");
					// The arrival time is recomputed from the coordinates chosen above, passed
					// latitude first, like the first computation.
					dateTimeAction = EfiDate.getCurrentUTCDateTimeString(context, gpsY, gpsX);
				} catch (Exception e) {
					Log.write(context, "getCurrentUTCDateTimeString2 error " + e.toString());
				}
				break;

			case ServiceState.SS_REPAIRING:
				service.dateTimeRepairing = dateTimeAction;
				gpsX = "";
				gpsY = "";
				break;

			case ServiceState.SS_TRANSPORTING:

				service.dateTimeTranslating = dateTimeAction;
				gpsX = "";
				gpsY = "";
				break;

			case ServiceState.SS_FINALIZED:

				// The finalize time is only set while the field is empty, so a retry keeps the
				// time of the first attempt.
				if (service.dateTimeFinalized.equals("")) {
					service.dateTimeFinalized = dateTimeAction;

				}

				// Unless a destination was picked through the address search, the current GPS fix
				// becomes the real destination.
				if (service.searchAddressSelected != true){
					gpsX = String.valueOf(gps.getLastValidLongitude());
					gpsY = String.valueOf(gps.getLastValidLatitude());

					if (gpsX != null && !gpsX.equals("")  )
					{
						service.realDestineGPSPositionX = gpsX;
						service.realDestineGPSPositionY = gpsY;
					}
				}
				// reportSent is set to 1 before the finalize request. onReportServiceSent later
				// changes it to 2.
				service.reportSent = 1;
				dateTimeAction = EfiDate.getCurrentUTCDateTimeString(context, gpsY, gpsX);
				break;

		}

		if (serviceState.getValue() == ServiceState.SS_FINALIZED) {

			// A stored destination that is not null, empty, "0" or "0.0" replaces the coordinates
			// sent, so a searched address takes priority over the GPS fix.
			if (!(service.realDestineGPSPositionX == null) && (!service.realDestineGPSPositionX.equals("")) && (!service.realDestineGPSPositionX.equals("0")) && !service.realDestineGPSPositionX.equals("0.0")) {
				gpsX = service.realDestineGPSPositionX;
				gpsY = service.realDestineGPSPositionY;
			}

			// The kilometre figure is computed only once for services where isAxa() is true. Later
			// attempts reuse the stored value.
			if (service.isAxa() && (service.kmCierreAxa == null || service.kmCierreAxa.isEmpty()))
				service.kmCierreAxa = Distances.calculateAxaDistance(context, service, gpsX, gpsY);


			response = server.finalize(getSerialNumber(context),
					service.id,
					dateTimeAction,
					gpsX,
					gpsY,
					service.realDestineAddress,
					service.realDestineTown,
					service.realDestineProvince,
					service.realDestinePlace,
					service.realDestineType,
					service.assistanceType,
					service.errorCodes,
					service.reportComments,
					service.vehicleKms,
					service.contactDni,
					service.getBooster(),
					service.equipment,
					service.destineComments,
					getJsonDiagnostic(context, service.id),
					service.emailReport,
					service.tipoAccionAxa,
					service.vehicleReportType,
					service.damageReport,
					service.clientSignature,
					service.destineSignature,
					service.kmCierreAxa,
					service.ignorarCoordenadas);
		} else {
			response = server.sendChangeStatus(context, getSerialNumber(context), service.id, serviceState.getStringValue(), dateTimeAction, gpsX, gpsY, Clocation, service.fueraTramo, service.tipoLlegadaPercanceLDA );
		}

		String result = "";

		// "POST OK" applies the requested state, saves it and returns "OK". Any reply without a
		// matching case returns "" and leaves the state as it was.
		if (response.contains("POST OK")) {
			service.setState(serviceState);
			result = "OK";
			service.save();

		} else if (response.contains("E4:")) {

			// The text after "E4:" is parsed as the state the server holds. The service is saved
			// with that state. The Spanish label is returned, with the in-progress labels for
			// repairing and transporting turned into their finished forms.
			ServiceState newState = ServiceState.Parse(response.replace("E4:", ""));
			service.setState(newState);
			service.save();
			result = Language.translateStatusToSpanish(newState);

			if (result.equals("Reparando"))
				result = "Reparado";
			if (result.equals("Trasladando"))
				result = "Trasladado";

		} else if (service.isTripleA() && response.contains("E8")) {
			// E8 and E9 are returned as is only for services where isTripleA() is true. E3 must
			// match the whole reply, not just part of it.
			return response;
		}else if (service.isTripleA() && response.contains("E9")) {
				return response;
		} else if (response.equals("E3")) {
			return response;
		}


		return result;
	}

	/**
	 * Short form: passes -1 as the distance and empty strings for every time and travel field.
	 */
	public void sendServiceToTecofisaTask(Context context, CService service, int tiempoOperacion, int tiempoPreviaje){this.sendServiceToTecofisaTask(context, service, tiempoOperacion, tiempoPreviaje, -1, "", "", "", "", "");}

	public void sendServiceToTecofisaTask(Context context, CService service, int tiempoOperacion, int tiempoPreviaje, int distancia, String UTCIncidente, String UTCRealIncidente, String UTCDestino, String UTCFin, String tiempoViaje) {

		// Does nothing unless the loaded userInfo marks the collaborator through
		// isColaboradorTecofisa.
		if (!Global.business().isColaboradorTecofisa())
			return;

		String gpsX = String.valueOf(gps.getLastValidLongitude());
		String gpsY = String.valueOf(gps.getLastValidLatitude());

		// A finalized service sends its recorded destination when it has one. Any other state
		// sends the current fix. Strings are built by concatenation, so a GPS failure leaves them
		// as "".
		if (service.state == ServiceState.SS_FINALIZED) {

			if (!"".equals(service.realDestineGPSPositionX)){
				gpsX = service.realDestineGPSPositionX;
				gpsY = service.realDestineGPSPositionY;
			}
		} else {

			gpsX = "";
			gpsY = "";
			try {
				gpsX = gpsX + Global.business().gps.getLastValidLongitude();
				gpsY = gpsY + Global.business().gps.getLastValidLatitude();
			} catch (Exception e) {
				Log.write(context, e.toString());
			}
		}

		CTecofisaService tecofisaService = new CTecofisaService(service, gpsX,gpsY, tiempoOperacion, tiempoPreviaje,distancia,UTCIncidente,UTCRealIncidente,UTCDestino,UTCFin,tiempoViaje);
		// The JSON is posted on a background thread. The reply is forwarded from onPostExecute,
		// which runs on the main thread.
		new SendServiceToTecofisaTask(context).execute(tecofisaService);
	}

	public void sendPictureToTecofisa(Context context, String base64) {
		// Pictures are tied to currentService. Without one, the picture is logged as an error and
		// dropped.
		if (currentService == null) {
			Log.write(context, "Error enviando fotos a Tecofisa (servicio null)");
			return;
		}
		CTecofisaPicture picture = new CTecofisaPicture(currentService.id, base64);
		CTecofisaPictureContainer container = new CTecofisaPictureContainer(picture);
		String json = new GsonBuilder()
				.disableHtmlEscaping()
				.create().toJson(container);

		sendBroadcastToTecofisa(context, json);
	}

	public void sendLocationToTecofisa(Context context, double lat, double lon, double accuracy, double speed) {
		// Each location is stamped with the current UTC time when it is sent, not when it was
		// measured.
		String UTCDateTime = EfiDate.getCurrentUTCDateTime();
		CTecofisaLocation location = new CTecofisaLocation(lat, lon, accuracy,  speed,UTCDateTime);
		CTecofisaLocationContainer container = new CTecofisaLocationContainer(location);
		String json = new GsonBuilder()
				.disableHtmlEscaping()
				.create().toJson(container);
		sendBroadcastToTecofisa(context, json);
	}

	protected void sendBroadcastToTecofisa(Context context, String message) {
		Intent intent = new Intent();
		// Before Android 8.0, the payload goes out as an implicit broadcast that also reaches
		// stopped packages. From 8.0 on, implicit broadcasts do not reach manifest receivers, so
		// the code starts the named activity in a new task instead. A missing app is logged.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setAction("com.tecofisa" + "." + "gestionestados" + "." + "MainActivity");

			intent.putExtra("estado", message);
			context.sendBroadcast(intent);
		} else {
			intent.setComponent(new ComponentName("com.tecofisa" + "." + "gestionestados", "com.tecofisa" + "." + "gestionestados" + "." + "MainActivity"));

			intent.putExtra("estado", message);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Log.write(context, "Intentado abrir Teragest. No está instalada. " + e.toString());
			}
		}
	}

	/**
	 * The task keeps a reference to the given context until it finishes, and sends the server
	 * reply through the same broadcast path.
	 */
	private class SendServiceToTecofisaTask extends AsyncTask<CTecofisaService, Void, String> {

		private Context context;

		public SendServiceToTecofisaTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(CTecofisaService... services) {
			// Only the first argument is used; execute is always called with a single service.
			CTecofisaService service = services[0];
			String json = new Gson().toJson(service);

			return Global.ws().sendServiceToTecofisa(json);
		}

		@Override
		protected void onPostExecute(String out) {
			sendBroadcastToTecofisa(context, out);
		}
	}


	public void startSygic(Context context) {
		// Starts the app found by its package launch intent.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.sygic.drive");
		context.startActivity(launchIntent);
	}

	public void navigateSygic(double longitude, double latitude) {
	}

	public void onNewIncomingMessage(Context context, CMessageIn message) throws Exception {

		// A repeated id is not stored or notified again, but the confirmation below is sent every
		// time.
		if (!messages.containsKey(message.id)) {

			Sound.stop();


			messages.put(message.id, message);

			message.save();

			// Notifies the user, then calls listeners directly, so a listener exception propagates
			// to the caller.
			NotificationManagement.showNotification(MessagesInboxActivity.class, context.getString(R.string.new_message), message.text, context);

			executeAllEfiListeners(EfiEvent.ON_NEW_INCOMING_MESSAGE, message);

		}

		server.sendMessageConfirmation(getSerialNumber(context), String.valueOf(message.id));

	}

	public void onIncomingMessageConfirmed(CMessageIn message) throws Exception {
		// Marks the stored copy as confirmed, not the object passed in, and saves it.
		CMessageIn oldMessage = messages.get(message.id);
		oldMessage.confirmed = 1;
		oldMessage.save();
	}

	public void onMessageSent(CMessageOut message) throws Exception {

		// Deleting the pending row stops readDataFromDb from resending this message on the next
		// start.
		message.delete();

	}

	/**
	 * preUpdateService runs first. For a known id it keeps the stored timestamps and replaces the
	 * map entry with the incoming object.
	 */
	public void onNewIncomingService(final Context context, CService service) throws Exception {

		if (service != null)
			preUpdateService(service);

		// A new service gets a base, is stored and saved. A pending one is answered as received;
		// any other state is reported back unchanged.
		if (!services.containsKey(service.id)) {
			assignServiceBase(context, service);

			services.put(service.id, service);
			service.save();

			if (service.state == ServiceState.pending.getValue()) {
				updateStatusService(context, service, ServiceState.received);
			} else {
				updateStatusService(context, service, service.getState());
			}

		} else {
			int oldState = services.get(service.id).state;
			int newState = ServiceState.pending.getValue();
			services.put(service.id, service);

			// For a known service, only a pending service that isEjecucion() is moved to received.
			// Every other state is resent as it is.
			if (service.state == ServiceState.pending.getValue() && service.isEjecucion()) {
				updateStatusService(context, service, ServiceState.received);
			} else {
				updateStatusService(context, service, service.getState());
			}


		}

		service.save();

		Sound.stop();

		// The user is notified unless the state is negative or canceled. A rejected service uses
		// its own text. (EXPEDIENTE) and (COMPAÑIA) are replaced by the service number and
		// company.
		if (service.state > -1 && service.state != ServiceState.canceled.getValue()) {
			String advise = context.getString(R.string.service_incoming_advice);

			if (service.isRejected())
				advise = context.getString(R.string.rejected_service_incoming_advice);

			NotificationManagement.showNotification(ServiceListActivity.class,
					context.getString(R.string.new_service), advise.replace("(EXPEDIENTE)", service.number).replace("(COMPAÑIA)", service.company), context);
		}

		tryExecuteAllEfiListeners(context, EfiEvent.ON_NEW_INCOMING_SERVICE, service);
	}

	public void onUpdateService(Context context, CService service) throws Exception {
		// The update is confirmed to the server even for an id not stored here. Only a known
		// service is changed and reported to the listeners.
		server.confirmUpdate(getSerialNumber(context), service.id);

		if (services.containsKey(service.id)) {

			updateService(service);

			Sound.stop();

			tryExecuteAllEfiListeners(context, EfiEvent.ON_UPDATE_SERVICE, service);

		}
	}

	public void onNewIncomingAutomaticService(final Context context, CService service) throws Exception {

		// A new service gets a base and starts in the estimate state. A known one only has its
		// state and lastState reset to estimate. The notification and listeners run in both cases.
		if (!services.containsKey(service.id)) {
			assignServiceBase(context, service);

			service.setState(ServiceState.stimate);
			service.lastState = ServiceState.stimate.getValue();
			services.put(service.id, service);
			service.save();

		} else {

			services.get(service.id).setState(ServiceState.stimate);
			services.get(service.id).lastState = ServiceState.stimate.getValue();
			services.get(service.id).save();
		}

		Sound.stop();

		NotificationManagement.showNotification(ServiceListActivity.class,
				context.getString(R.string.new_automatic_service), "Se han recibido servicios por estimar..", context);

		tryExecuteAllEfiListeners(context, EfiEvent.ON_NEW_INCOMING_AUTOMATIC_SERVICE, service);

	}

	public void onNewIncomingAutomaticService(final Context context, List<CService> newServices) throws Exception {
		Log.write(context, "Entran " + newServices.size() + " en la capa de negocio");
		boolean inserted = false;
		for (CService service : newServices) {

			if (!services.containsKey(service.id)) {
				// Ids that deleteService recorded as expired estimates are skipped, so a resent
				// frame does not bring them back.
				if (ids_servicios_eliminados_mutua.contains(service.id) == true){ //si es un servicio que se ha eliminado porque le ha llegado el tiempo a 0, lo ignora
					Log.write(context, "El servicio " + service.id + " de PELAYO se eliminó al llegar el tiempo a 0");

				}

				else {
					Log.write(context, "El servicio " + service.id + " no existe, se inserta y se pasa a GUI");
					assignServiceBase(context, service);

					service.setState(ServiceState.stimate);
					service.lastState = ServiceState.stimate.getValue();
					services.put(service.id, service);
					service.save();
					inserted = true;
				}

			} else {
				// A known service is silently reset to the estimate state and saved, without a
				// notification.
				Log.write(context, "El servicio " + service.id + " si existe");
				services.get(service.id).setState(ServiceState.stimate);
				Log.write(context, "Se ha cambiado el estado");
				services.get(service.id).lastState = ServiceState.stimate.getValue();
				Log.write(context, "Se ha cambiado el último estado enviado");
				services.get(service.id).save();
				Log.write(context, "Se ha actualizado la base de datos");
			}
		}

		// The notification and listeners only run when at least one service was inserted.
		// Listeners get the whole input list, including skipped and already known services.
		if (inserted){

		Log.write(context, "Se pasa el servicio a la GUI");
		Sound.stop();

		NotificationManagement.showNotification(ServiceListActivity.class,
				context.getString(R.string.new_automatic_service), "Se han recibido servicios por estimar...", context);

		tryExecuteAllEfiListeners(context, EfiEvent.ON_NEW_INCOMING_AUTOMATIC_SERVICE_LIST, newServices);
		}
	}
	// Services estimated from AutomaticServiceActivity, by id.
	public void addStimatedServices(CService service) {
		servicesProcesed.put(service.id, service);
	}

	public void onNewIncomingServiceAc(final Context context, List<CServiceAc> newServices) throws Exception{

		// Forwarded to the listeners without storing anything here.
		tryExecuteAllEfiListeners(context, EfiEvent.ON_NEW_INCOMING_SERVICE_AC, newServices);

	}


	/**
	 * Status changes for ids not stored here are ignored.
	 */
	public void onNewChangeStatusService(final Context context, CService service, ServiceState status) throws Exception {

		if (services.containsKey(service.id)) {

			service.number = services.get(service.id).number; //en el status no llega el número. lo cojo de antes para mostrarlo

			// A rejected or canceled service is removed from memory and the database before the
			// listeners are notified.
			if ((status == ServiceState.rejected) || (status == ServiceState.canceled)) {

				services.remove(service.id);
				service.delete();
				service.setState(status);
				onNewChangeStatus(context, service, status);


			} else {

				CService storedService = services.get(service.id);

				// State only moves forward, and lastState always records what was received.
				// Example: stored state 3, status 5 gives state 5 and lastState 5. Stored 5,
				// status 3 changes nothing, unless the incoming service is pending. In that case
				// lastState becomes 3, state stays 5, and listeners are notified.
				if ((status.getValue() > storedService.state) || (service.state == ServiceState.pending.getValue())) {
					storedService.lastState = status.getValue();
					if (status.getValue() > storedService.state)
						storedService.setState(status);

					storedService.save();
					onNewChangeStatus(context, service, status);
				}
			}
		}
	}

	public void onChangeStatusServiceSent(CService service, ServiceState status) throws Exception {

		// For sent changes other than rejection, only lastState is recorded.
		if (status != ServiceState.rejected) {

			CService serv = services.get(service.id);
			if (serv != null) {
				serv.lastState = status.getValue();
				serv.save();
			}
		} else {
			// servicesShowed is checked with a long cast, so the id is boxed as a Long to match
			// that collection's entries.
			if (Global.instance.servicesShowed.contains((long) service.id))
				Global.instance.servicesShowed.remove((long) service.id);
			services.remove(service.id);
			service.delete();
		}
	}

	private void onNewChangeStatus(final Context context, CService service, ServiceState status)
			throws Exception {


		Sound.stop();

		String advise = context.getString(R.string.status_change_advice).replace("(EXPEDIENTE)", String.valueOf(service.number));

		// The state name is English only for "en". Any other language gets the Spanish name.
		if (Global.instance.language.equals("es")) {
			advise = advise.replace("(ESTADO)", Language.translateStatusToSpanish(status));
		} else if (Global.instance.language.equals("en")) {
			advise = advise.replace("(ESTADO)", Language.translateStatusToEnglish(status));
		} else {
			advise = advise.replace("(ESTADO)", Language.translateStatusToSpanish(status));
		}

		// The system notification is shown only while the status screen is not open. Listeners are
		// called in both cases.
		if (!Global.instance.statusOpened) {

			Sound.stop();

			NotificationManagement.showNotification(null, context.getString(R.string.new_status_change), advise, context);


			executeAllEfiListeners(EfiEvent.ON_NEW_CHANGE_STATUS_SERVICE, service, status);

		} else {

			executeAllEfiListeners(EfiEvent.ON_NEW_CHANGE_STATUS_SERVICE, service, status);
		}

	}

	public void onReportServiceSent(CService service) throws Exception {
		CService oldService = services.get(service.id);
		// 2 marks the report as sent. updateStatusService sets 1 when finalizing.
		oldService.reportSent = 2;
		oldService.save();
	}

	public void onFrameSent(Context context) {

		// After each frame is sent, push registration is retried whenever the locator reports push
		// as inactive.
		checkPushActive(context);

		tryExecuteAllEfiListeners(context, EfiEvent.ON_FRAME_SENT);
	}

	public void onFrameFailed(Context context) {

		tryExecuteAllEfiListeners(context, EfiEvent.ON_FRAME_FAILED);

	}

	public void onFrameStart(Context context) {

		tryExecuteAllEfiListeners(context, EfiEvent.ON_FRAME_START);
	}


	private void checkPushActive(Context context) {
		if (!Locator.getPushActive()) {
			if (gcm == null)
				gcm = new GCM(context);
			gcm.register();
		}
	}

	//--------------------FIN SERVICES ---------------------------------------------

	//- - - - - - - - - - - - GPS - - - - - - - - - - - - - - - - - - - - - - - - - -

	public boolean getGpsActive() {

		// The state kept by the locator, not by Gps.
		return locator.getGpsActive();
	}

	public void setGpsActive(Context context, boolean value) throws Exception {

		// Reads back the locator's value instead of reusing the argument, so the GPS status always
		// follows whatever the locator ended up with.
		locator.setGpsActive(context, value);

		if (!locator.getGpsActive()) {
			gps.setStatus(context, false);
		}

		if (locator.getGpsActive()) {

			gps.setStatus(context, true);

		}

	}


	private void assignServiceBase(Context context, CService service) {
		try {
			// Runs only while idBase is 0. Incident Y is parsed as latitude and X as longitude. A
			// parse failure is logged and leaves idBase at 0.
			if (service.idBase == 0)
				service.idBase = AutoAssignBase.getBestServiceBase(context, bases, service.sucursal, Double.parseDouble(service.incidentGPSPositionY), Double.parseDouble(service.incidentGPSPositionX));
		} catch (Exception e) {
			Log.write(context, e);
		}

	}

	public void deleteService(int idService) throws Exception {

		if (services.containsKey(idService)) {
			CService service = services.get(idService);
			// An unanswered estimate for this company is recorded so onNewIncomingAutomaticService
			// ignores it if it is resent.
			if ((service.company.equals("PELAYO")) || (service.entidad.equals("PELAYO"))) {
				if (service.state == ServiceState.stimate.getValue()) {
					ids_servicios_eliminados_mutua.add(idService); //si es de la mutua y no se ha respondido (estimación) añade el id a la lista de eliminados
				}
			}
		}

		// Removal from the map and the table happens even when the id was not known.
		services.remove(idService);
		localDB.servicios.delete(idService);
	}

	/**
	 * Deletes the service's picture folder <external storage>/EvneVel/images/<idService> and its
	 * pictures still queued for upload.
	 */
	public void deletePictures(Context context, int idService) throws Exception {
		Device.deleteDir(new File(Environment.getExternalStorageDirectory().toString() + "/EvneVel/images/" + idService));
		localDB.picturesToSend.delete("idService", String.valueOf(idService));
	}

	public void sendDeviceInformation(Context context, String versionOS, String deviceName) throws Exception {

		// Called from the constructor at every start.
		server.sendDeviceInformation(getSerialNumber(context), versionOS, deviceName);

	}

	public void downloadBasesInformation(Context context) throws Exception {

		server.downloadBasesInformation(getSerialNumber(context));
	}

	public void downloadBaseInformation(Context context, int idBase) throws Exception {

		// Requests a single base. onBaseInformationDownloaded only adds bases whose id is not yet
		// in the map.
		server.downloadBaseInformation(getSerialNumber(context), idBase);

	}

	public boolean getGpsEnabled() {

		return gps.getGpsEnabled();

	}

	public void gpsEnabledChange(Context context, boolean enabled) {
		// Only informs the locator. Unlike setGpsActive, it does not change the Gps status.
		if (locator != null)
			locator.setGpsActive(context, enabled);
	}

	//- - - - - - - - - - - - CONFIG - - - - - - - - - - - - - - - - - - - - - - - - - -

	public void onExistUpdate(Context context) {

		// Forwards the update notice to active listeners; a listener exception is only logged.
		tryExecuteAllEfiListeners(context, EfiEvent.ON_EXIST_UPDATE);
	}

	public boolean isConnected() {
		return modem.isConnected();
	}

	public boolean isConnectedByWifi() {
		return modem.isConnectedByWifi();
	}

	public CCompany getCompanyInformation(int idCompany) throws Exception {

		// Cache first: the stored company is used unless it is missing or has id 0. In that case
		// it is downloaded and saved. updateCompanyInformation always downloads.
		CCompany oldCompany = localDB.empresas.select(idCompany);

		if (oldCompany == null || oldCompany.id == 0) {
			CCompany newCompany = server.getCompanyInformation(deviceId, idCompany);
			newCompany.save();

			return newCompany;
		}

		return oldCompany;
	}

	/////////////////obtener datos del colaborador//////////////////////////////////////////////////////////////////////////

	public CUserInfo getInfoUsuario() throws Exception {

		// Parses the reply text of getColaboradorInfo, which is "" after any non-OK reply.
		String infoColaborador = getColaboradorInfo();

		return new CUserInfo(infoColaborador);
	}

	public boolean checkServiceIsClosed() throws Exception {
		// Requires currentService to be set.
		String idService = currentService.id + "";
		return Global.ws().checkServiceIsClosed(idService);
	}

	public String getColaboradorInfo() throws Exception {

		// A reply such as "POST OK abc" yields "abc" and clears both error flags. A reply
		// containing E1 marks the device as not registered. Any other reply sets
		// errorConexionServidor. A null reply leaves the flags as they are and returns "".
		String infoColaborador = Global.ws().getColaborador(deviceId);

		String s = "";
		if (infoColaborador != null) {
			if (infoColaborador.contains("POST OK")) {
				s = infoColaborador.replace("POST OK ", "");
				Global.instance.errorConexionServidor = false;
				Global.instance.dispositivoSinAlta = false;
			} else {
				if (infoColaborador.contains("E1")) {
					Global.instance.dispositivoSinAlta = true;
				}
				Global.instance.errorConexionServidor = true;

			}
		}

		return s;
	}


	public CCompany updateCompanyInformation(int idCompany) throws Exception {
		CCompany newCompany = server.getCompanyInformation(deviceId, idCompany);
		newCompany.save();

		return newCompany;
	}

	public String assignDevice(int idTowTruck, int idDriver, boolean simulateInWeb) throws Exception {

		// Without collaborator data, returns "" before contacting the server.
		if (userInfo == null)
			return "";

		String response = Global.ws().assignDevice(deviceId, idTowTruck, idDriver, simulateInWeb);

		if (response.contains("POST OK")) {

			List<CDriver> drivers = localDB.drivers.selectAll();

			for (CDriver driver : drivers) {
				if (driver.id == idDriver) {
					// Names are built from the local tables as "nick (code)" for the driver and
					// "number - plate" for the tow truck. An id not found keeps the previous text.
					userInfo.driver = driver.nick + " (" + driver.code + ")";
					break;
				}
			}

			// The driver picture is fetched only when the collaborator is flagged through
			// isColaboradorLDA.
			if (isColaboradorLDA())
				userInfo.driverPic = Global.ws().getDriverPicture(idDriver);

			List<CTowTruck> towTrucks = localDB.gruas.selectAll();

			for (CTowTruck towTruck : towTrucks) {
				if (towTruck.id == idTowTruck) {
					userInfo.towtruck = towTruck.number + " - " + towTruck.plate;
					break;
				}
			}

			// Success is reported as exactly "POST OK", whatever else the server reply held.
			return "POST OK";
		} else {
			return response;
		}
	}

	public void onDefferedServiceAdvice(final Context context, final CService service) {
		try {
			// Deferred services go through the normal incoming path. Any exception is logged
			// instead of thrown.
			onNewIncomingService(context, service);
		} catch (Exception e) {
			Log.write(context, "Error onDefferedServiceAdvice: " + e.toString());
		}
	}

	public String addDevice(String email, String state) throws Exception {

		String response = Global.ws().addDevice(deviceId, email, state);

		// On success, the device counts as registered and both error flags are cleared. The raw
		// reply is returned either way.
		if (response.contains("POST OK")) {

			deviceRegistered = true;
			Global.instance.dispositivoSinAlta = false;
			Global.instance.errorConexionServidor = false;

		}
		return response;
	}

	public String addNoteAxa(final String titulo, final String texto) throws Exception {

		// This method and the two km senders below need currentService and take the id, policy
		// type and collaborator code from it.
		int id_service = currentService.id;
		String numero_tipo_poliza = currentService.tipoPoliza;
		String id_colaborador = currentService.codColaborador;

		return Global.ws().addNoteAxa(id_service, numero_tipo_poliza, id_colaborador, titulo, texto);
	}

	public String sendKmAxa(final String numKm, final String poblacion, final String tipoDestino) throws Exception {

		int id_service = currentService.id;
		String expediente = currentService.number;
		String numero_tipo_poliza = currentService.tipoPoliza;
		String id_colaborador = currentService.codColaborador;

		return Global.ws().sendKmAxa(id_service, expediente, numero_tipo_poliza, id_colaborador, numKm, poblacion, tipoDestino);
	}
	public String sendKmAxaManual(final String autCode, final String km, final String poblacion) throws Exception {

		int id_service = currentService.id;
		String expediente = currentService.number;
		String numero_tipo_poliza = currentService.tipoPoliza;
		String id_colaborador = currentService.codColaborador;

		return Global.ws().sendKmAxaManual(id_service, expediente, numero_tipo_poliza, id_colaborador, autCode, km, poblacion);
	}


	public void onEvneVelConnectionLost(Context context, EfiEvent eventType) {

		if (eventType == EfiEvent.ALERTA_OK) {
			// The last connection is the last good send.
			lastDateConnection = Calendar.getInstance();
		} else if (eventType != EfiEvent.ALERTA_DESCONEXION_INTERNET) {
			// Any event other than a good send or the internet alert is reported as
			// ON_EVNEVEL_CONNECTION_LOST.
			eventType = EfiEvent.ON_EVNEVEL_CONNECTION_LOST;
		}

		// The status is stored before the listeners run, so getConectionStatus gives the new value
		// inside a callback. ALERTA_OK and the internet alert reach executeEfiListener but have no
		// action there.
		conectionStatus = eventType;

		tryExecuteAllEfiListeners(context, eventType);
	}

	public void sendRis(Context context, int idService, String sender, String expedient, String intervention, String json, String email) throws Exception {

		// The row is saved before sending, so a send that never completes is retried by
		// readDataFromDb until onRisSent deletes it.
		CRisToSend risToSend = new CRisToSend(idService, sender, expedient, intervention, json, email);
		risToSend.save();

		server.sendRis(context, getSerialNumber(context), idService, sender, expedient, intervention, json, email);

		RisRealized.add(idService);
	}

	public void onRisSent(CRisToSend risToSend) throws Exception {

		risToSend.delete();
	}

	public void onDeviceNotRegistered(Context context) throws Exception {
		// The flag is cleared before the listeners run, so getDeviceRegistered already returns
		// false inside their callbacks.
		deviceRegistered = false;

		tryExecuteAllEfiListeners(context, EfiEvent.ON_DEVICE_NOT_REGISTERED);
	}

	public void onDeviceRegistered() throws Exception {
		deviceRegistered = true;
	}

	public boolean getDeviceRegistered() {
		return deviceRegistered;
	}

	public EfiActivity.EfiEvent getConectionStatus() {
		return conectionStatus;
	}

	public Calendar getLastDateConnection() {
		return lastDateConnection;
	}

	public void onServiceAlreadyAccepted(Context context, CService service) throws Exception {

		// The service goes back to pending. The message placeholder here uses square brackets,
		// [EXPEDIENTE], not parentheses.
		services.get(service.id).setState(ServiceState.pending);
		services.get(service.id).save();

		Sound.stop();

		NotificationManagement.showNotification(null, "EvneVel", context.getString(R.string.service_already_accepted).replace("[EXPEDIENTE]", service.number), context);

		tryExecuteAllEfiListeners(context, EfiEvent.ON_SERVICE_ALREADY_ACCEPTED, service);
	}

	// Confirmación que el servicio se ha asignado a otro dispositivo
	public void onServiceInOtherDevice(Context context, int idService) throws Exception {

		// currentService is cleared whatever service it held. timeoutAxaService clears it only
		// when the ids match.
		localDB.servicios.delete(idService);
		services.remove(idService);

		currentService = null;

		tryExecuteAllEfiListeners(context, EfiEvent.ON_SERVICE_IN_OTHER_DEVICE, idService);
	}

	public void timeoutAxaService(Context context, final String idService) throws Exception {

		// A non-numeric id throws here, before anything is removed.
		int serviceId = Integer.parseInt(idService);

		services.remove(serviceId);
		localDB.servicios.delete(serviceId);

		if (currentService != null && currentService.id == serviceId)
			currentService = null;

		tryExecuteAllEfiListeners(context, EfiEvent.ON_AXA_TIMEOUT_SERVICE, serviceId);
	}


	public void onAssignedTowAndDriver(String towtruck, String driver, String driverPic) throws Exception {
		// Returns early when all three values match; driverPic is compared only when non-null.
		// Otherwise userInfo is updated and listeners get all three values.
		if (userInfo.towtruck.equals(towtruck) && userInfo.driver.equals(driver) && (userInfo.driverPic != null && userInfo.driverPic.equals(driverPic)))
			return;

		userInfo.towtruck = towtruck;
		userInfo.driver = driver;
		userInfo.driverPic = driverPic;

		executeAllEfiListeners(EfiEvent.ON_ASSIGNED_TOW_AND_DRIVER, towtruck, driver, driverPic);
	}

	public void setAssignedTowAndDriver(String towtruck, String driver, String driverPic) throws Exception {
		// Same update as onAssignedTowAndDriver but without notifying listeners.
		if (userInfo.towtruck.equals(towtruck) && userInfo.driver.equals(driver) && userInfo.driverPic.equals(driverPic))
			return;

		userInfo.towtruck = towtruck;
		userInfo.driver = driver;
		userInfo.driverPic = driverPic;
	}

	public CoordPoint getGpsLatLong(Context context) {
		Double latitude = 0d, longitude = 0d;

		// A longitude of exactly 0 counts as no valid fix. The last known location is used then,
		// and if there is none the result is 0,0.
		if (gps.getLastValidLongitude() ==0){
			Location last =gps.getLastKnownLocation(context);
			if (last != null){
				latitude = last.getLatitude();
				longitude =   last.getLongitude();
			}
		}else{
			latitude =gps.getLastValidLatitude();
			longitude =   gps.getLastValidLongitude();

		}




		return new CoordPoint(latitude,longitude);


	}

	//============================BASES=============================================

	public void onBasesListDownloaded(Map<Integer, CBase> obtainedBases) throws Exception {
		// The downloaded map replaces the field and the table is rewritten, so bases missing from
		// the new set are lost.
		bases = obtainedBases;
		localDB.bases.deleteAll();
		for (CBase base : bases.values()) {
			base.save();
		}
	}

	public void onBaseInformationDownloaded(CBase base) throws Exception {
		// Only unknown ids are added; an existing base is not refreshed.
		if (!bases.containsKey(base.id)) {
			bases.put(base.id, base);
			base.save();
		}
	}


	// - - - - - - - - - - - - - - - - - - - - - - - - ERROR - - - - - - - - - - - - - - - - -


	public void onGpsError(Context context) {

		try {
			// Clears assisted-GPS data after a GPS error. Any failure is only logged.
			gps.deleteAGpsDatas();
		} catch (Exception e) {
			Log.write(context, e);
		}

	}

	//===============================CARSET=================================

	public void sendCarsetNotification(Context context, String message) {

		Sound.stop();

		// Tapping the notification opens the carset list, and listeners receive the message text.
		NotificationManagement.showNotification(CarsetListActivity.class, "Servicios CARSET", message, context);

		tryExecuteAllEfiListeners(context, EfiEvent.ON_NEW_INCOMING_CARSET_SERVICE, message);

	}

	public void setCarsetService(CarsetService service) {
		carsetService = service;
	}

	public void setCarsetServiceJSON(String message) {
		// The regex matches a single backslash, so every backslash is removed. For example
		// {\"a\":1} becomes {"a":1}.
		carsetServiceJSON = message.replaceAll("\\\\","");
	}

	//=======================================================================

	public void onLogRequest(String idt) {
		// The request id is ignored; the logs are sent using the global application context.
		sendLogs(Global.instance);
	}

	public void sendLogs(Context context) {
		Log.SendLogs(context);
	}

	// Forces a position send on the locator's next tick.
	public void sendPosition() {
		locator.send();
	}

	public String getNrotel() {
		// Returns the deviceId cached at construction, not a fresh getSerialNumber value.
		return deviceId;
	}

	/**
	 * Used for most events: any listener exception is logged and not thrown. Callers of
	 * executeAllEfiListeners directly get the exception instead.
	 */
	private synchronized void tryExecuteAllEfiListeners(final Context context, final EfiEvent eventType, final Object... params) {

		try {
			executeAllEfiListeners(eventType, params);
		} catch (Exception e) {
			Log.write(context, e);
		}
	}

	private synchronized Collection<EfiActivity> getListeners() {
		return efiListeners.values();
	}

	/**
	 * Iterates over a copy, so a listener that adds or removes listeners during a callback does
	 * not break the loop. The lock is reentrant, so calling from the synchronized method is fine.
	 * Only active listeners are called, and an exception stops the ones after it.
	 */
	private void executeAllEfiListeners(EfiEvent eventType, Object... params) throws Exception {

		synchronized (this) {

			if (efiListeners != null) {
				for (EfiActivity listener : new ArrayList<>(getListeners())) {
					if (listener != null && listener.isActive()) {
						executeEfiListener(listener, eventType, params);
					}
				}
			}
		}
	}

	private void executeEfiListener(EfiActivity listener, EfiEvent eventType, Object[] params) throws Exception {

		// params are cast without checks, so callers must pass the types each case expects. Events
		// without a case, such as ALERTA_OK, do nothing.
		switch (eventType) {
			case ON_FRAME_SENT:
				listener.OnFrameSent();
				break;

			case ON_FRAME_FAILED:
				listener.OnFrameFailed();
				break;

			case ON_FRAME_START:
				listener.OnFrameStart();
				break;

			case ALERTA_DESCONEXION_INTERNET:
				break;

			case ON_DEVICE_NOT_REGISTERED:
				listener.OnDeviceNotRegistered();
				break;

			case ON_NEW_INCOMING_MESSAGE:
				listener.OnNewIncomingMessage((CMessageIn) params[0]);
				break;

			case ON_NEW_INCOMING_SERVICE:
				listener.OnNewIncomingService((CService) params[0]);
				break;

			case ON_EVNEVEL_CONNECTION_LOST:
				listener.OnEvneVelConnectionLost(EfiEvent.ON_EVNEVEL_CONNECTION_LOST);
				break;

			case ON_ASSIGNED_TOW_AND_DRIVER:
				// The picture argument is optional and defaults to "" when only two values are
				// passed.
				listener.OnAssignedTowAndDriver((String) params[0], (String) params[1], params.length > 2 ? (String) params[2] : "");
				break;

			case ON_NEW_INCOMING_AUTOMATIC_SERVICE:
				listener.OnNewIncomingAutomaticService((CService) params[0]);
				break;

			case ON_NEW_INCOMING_AUTOMATIC_SERVICE_LIST:
				listener.OnNewIncomingAutomaticService((List<CService>) params[0]);
				break;
			case ON_NEW_INCOMING_SERVICE_AC:
				listener.OnNewIncomingServiceAc((List<CServiceAc>) params[0]);
				break;
			case ON_NEW_CHANGE_STATUS_SERVICE:
				listener.OnNewChangeStatusService((CService) params[0], (ServiceState) params[1]);
				break;


			case ON_UPDATE_SERVICE:
				listener.OnUpdateService((CService) params[0]);
				break;

			case ON_SERVICE_ALREADY_ACCEPTED:
				listener.OnServiceAlreadyAccepted((CService) params[0]);
				break;

			case ON_EXIST_UPDATE:
				listener.OnExistUpdate();
				break;

			case ON_NEW_INCOMING_CARSET_SERVICE:
				listener.OnNewIncomingCarsetService((String) params[0]);
				break;

			case ON_SERVICE_IN_OTHER_DEVICE:
				listener.OnServiceInOtherDevice((Integer) params[0]);
				break;
			case ON_AXA_TIMEOUT_SERVICE:
				listener.OnAxaServiceTimeout((Integer) params[0]);
				break;
		}
	}


	public void addEfiListener(EfiActivity listener) {

		// Registration is by class, so a new instance of an activity replaces the older one of the
		// same class.
		efiListeners.remove(listener.getClass());
		efiListeners.put(listener.getClass(), listener);

	}

	public void removeEfiListener(EfiActivity listener) {
		// Removal is by class too. Removing an old instance also removes a newer one of the same
		// class registered after it.
		efiListeners.remove(listener.getClass());
	}

	public String getDeviceId() {
		return deviceId;
	}

	public boolean isColaboradorCarset() {
		return userInfo != null && userInfo.isColaboradorCarset;
	}

	public boolean isColaboradorLDA() {
		return userInfo != null && userInfo.isColaboradorLDA;
	}

	public boolean isColaboradorTecofisa() {
		return userInfo != null && userInfo.isColaboradorTecofisa;
	}

	public boolean isServicioSilenciado(CService service) {
		if (service == null)
			return false;
		Integer id = service.id;
		// False when nothing has been silenced yet or for a null service.
		if ( serviciosSilenciados != null && serviciosSilenciados.contains(id)){
			return true;
		}
		return false;
	}

	public void checkServicioSilenciado(Context context, CService service) {
		// Silencing only lasts while the service is received or being estimated. Any other state
		// removes it.
		if (service.state != ServiceState.received.getValue() && service.state != ServiceState.stimate.getValue()) {
			eliminarServicioSilenciado(context, service);
		}
	}

	public void eliminarServicioSilenciado(Context context, CService service) {

		if (serviciosSilenciados != null) {
			// Integer.valueOf makes this call List.remove(Object), which removes the id itself,
			// instead of remove(int), which would remove by index.
			serviciosSilenciados.remove(Integer.valueOf(service.id));
			Log.write(context, "silenciados: " + this.serviciosSilenciados.size());
		}
	}

	public void silenciarServicio(Context context, CService service) {
		// An id is only added once, and the list is created on first use.
		if (!this.isServicioSilenciado(service)) {

			if (serviciosSilenciados == null)
				serviciosSilenciados = new ArrayList<>();

			serviciosSilenciados.add(service.id);

		}
	}

	public String enviarLlegadaAutomaticaAxa(CService service) {

		int automaticDistance = Business.remoteConfig().axaDistanciaLlegadaAutomatica;
		// A remote-config distance of zero or less disables the automatic arrival; "" is returned
		// without contacting the server.
		if (automaticDistance <= 0)
			return "";

		// The current fix is sent as the incident position, latitude before longitude.
		String incidentGPSPositionX = "" + this.getLastValidLongitude();
		String incidentGPSPositionY = "" + this.getLastValidLatitude();

		int id = service.id;
		String tipo = service.tipoPoliza;
		String idMD = service.codColaborador;

		return Global.ws().enviarLlegadaAutomaticaAxa(deviceId, id, tipo, idMD, incidentGPSPositionY, incidentGPSPositionX);
	}

	public String sendDamagePartEmail(final int idService, String email, String comments) throws Exception {
		// Uses the deviceId cached at construction and returns the server's reply as is.
		return Global.ws().sendDamagePartEmail(deviceId, idService, email, comments);
	}

	public Server getServer() {
		return server;
	}

	public Locator getLocator() {
		return locator;
	}

	public Gps getGps() {
		return gps;
	}

}
