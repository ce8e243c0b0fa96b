/*
 * Loads connection and behaviour settings from Android resources into public fields once, at
 * construction, beside fixed constants for intent keys and arrival types. The web service URL is
 * the only address assembled in code, and the other URLs are read as they are. The location
 * provider is a fixed literal rather than a resource value.
 */
package com.evnevel.comunication;

import android.content.res.Resources;

import evnevel.com.R;

public class EfiConfig {

	public static final String INTENT_IS_CARSET = "carset";
	public static final String INTENT_CARSET_STATUS = "carsetStatus";
	public static final String INTENT_CARSET_HITO_STATUS = "carsetHitoStatus";
	public static final String INTENT_CARSET_ID = "carsetId";
	public static final String INTENT_CARSET_HITO_ID = "carsetHitoId";
	public static final String INTENT_CARSET_TIPO_PARTE = "carsetTipoParte";

    public static final String TIPO_LLEGADA_PERCANCE_LDA_FOTO  ="IDENTIFICACION MATRICULA";
    public static final String TIPO_LLEGADA_PERCANCE_LDA_EFIWEB = "EFIWEB";
    public static final String TIPO_LLEGADA_PERCANCE_LDA_MANUAL = "MANUAL APP";
    public static final String TIPO_LLEGADA_PERCANCE_LDA_AUTOMATICA = "AUTO CERCANIA";
    public static final String TIPO_LLEGADA_PERCANCE_LDA_ARGOS = "ARGOS";
	public static final int TIEMPO_ESPERA_SUBIDA_FOTOS = 3000;

	/**
	 * These two tags are non-final statics, so any code can reassign them for the whole process.
	 */
	public static String TAG_AXA_SPAIN = "AXA Asistencia";
	public static String TAG_REAC = "REAC";

	public int HTTP_TIME_OUT;
	public String HOST;
	public String HOST_FRONTEND;
	/**
	 * Joined in the constructor with a version suffix and WS_END to form WS_URL.
	 */
	private static final String WS_BASE = "evnevel/device/ws_soap_root";
	private static final String WS_END = "webservices.php";
	public String WS_URL;
	public String NAMESPACE;
	public String urlSendRis;
	public String urlUploadFile;
	public String urlCarset;
	public String urlUpdateCarset;
	public String urlStartCarset;
	public String urlEndCarset;
	public String urlGetHistoricCarset;
	public String urlUploadImageCarset;

	public String urlParteCarset;
	public String urlAcceptCarset;

	/**
	 * Starts as true, but the constructor always overwrites it from resources.
	 */
	public boolean vibrate = true;
	public String trainningTag;
	public String GCM_TOPIC;
	public int pollingTime;
	public String locationProvider;
	public boolean apnLambda;

	/**
	 * Each lookup throws Resources.NotFoundException if its resource id is missing, so a single
	 * absent entry stops construction.
	 */
	public EfiConfig(Resources res) 
	{
		apnLambda = res.getBoolean(R.bool.apn_lambda);
		HTTP_TIME_OUT = res.getInteger(R.integer.HTTP_TIME_OUT);
		HOST = res.getString(R.string.HOST);
		HOST_FRONTEND = res.getString(R.string.HOST_FRONTEND) ;
		// Built in code, not read from resources. For a given HOST it becomes HOST +
		// "/evnevel/device/ws_soap_root_v135/webservices.php", with no slash handling if
		// HOST already ends in one.
		WS_URL = HOST + "/" + WS_BASE + "_v135" + "/" + WS_END;
		NAMESPACE = res.getString(R.string.NAMESPACE);
		urlSendRis = res.getString(R.string.urlSendRis);
		urlUploadFile = res.getString(R.string.urlUploadFile);
		urlCarset = res.getString(R.string.urlCarset);
		urlUpdateCarset = res.getString(R.string.urlUpdateCarset);
		urlStartCarset = res.getString(R.string.urlStartCarset);
		urlEndCarset = res.getString(R.string.urlEndCarset);
		urlGetHistoricCarset = res.getString(R.string.urlGetHistoricCarset);
		urlUploadImageCarset = res.getString(R.string.urlUploadImageCarset);
		urlParteCarset = res.getString(R.string.urlParteCarset);
		urlAcceptCarset = res.getString(R.string.urlAcceptCarset);
		vibrate = res.getBoolean(R.bool.vibrate);
		trainningTag = res.getString(R.string.trainningTag);
		GCM_TOPIC = res.getString(R.string.GCM_TOPIC);
		pollingTime = res.getInteger(R.integer.pollingTime);
		// Set from a literal, unlike the settings around it, so changing resources has no effect
		// on it.
		locationProvider = "Google";
	}
}
