/*
 * Stores and reads the app's user settings in a private SharedPreferences file. Public getters and
 * setters all go through four private helpers that read or write one key each. Photo upload mode
 * and navigator choice are each kept as a single string key holding one of the public constants,
 * so each is*() getter compares the stored string against one constant. Boolean settings are
 * separate keys, each with its own default in its getter.
 */
package com.evnevel.data;

import android.content.Context;
import android.content.SharedPreferences;

public class EfiPreferences
{
	/**
	 * Esta clase contiene todas las preferencias de la aplicacion
	 */

	// Preferencias String
	private static final String PREF_PHOTO_UPLOAD = "PREF_PHOTO_UPLOAD";
		/**
		 * Values stored under PREF_PHOTO_UPLOAD. The setters write only one of them at a time, so
		 * at most one of the three upload getters returns true.
		 */
		public static final String PHOTO_UPLOAD_ALWAYS = "PHOTO_UPLOAD_ALWAYS";
		public static final String PHOTO_UPLOAD_WIFI = "PHOTO_UPLOAD_WIFI";
		public static final String PHOTO_UPLOAD_DISABLED = "PHOTO_UPLOAD_DISABLED";
	private static final String PREF_NAVIGATOR = "PREF_NAVIGATOR";
		/**
		 * Values stored under PREF_NAVIGATOR. They are compared with equals(), so a stored value
		 * differing only in case matches no getter.
		 */
		public static final String NAVIGATOR_SYGIC = "SYGIC";
		public static final String NAVIGATOR_GMAPS = "GMAPS";
		public static final String NAVIGATOR_TOMTOM = "TOMTOM";
	/**
	 * Free-form string written by setSoundPath and read by getSoundPath; no constant set
	 * constrains it.
	 */
	private static final String PREF_SOUND_PATH = "PREF_SOUND_PATH";

	// Preferencias Boolean
	private static final String PREF_VOICE = "PREF_VOICE";
	/**
	 * Each boolean key defaults to false in its getter, except PREF_SOUND and
	 * PREF_CONNECTION_ALERT, which default to true.
	 */
	private static final String PREF_CONFIRM_STATE = "PREF_CONFIRM_STATE";
	private static final String PREF_TRACKING = "PREF_TRACKING";
	private static final String PREF_CONNECTION_ALERT = "PREF_CONNECTION_ALERT";
	private static final String PREF_SOUND = "PREF_SOUND";
	private static final String PREF_SERVICE_ALARM = "PREF_SERVICE_ALARM";

	// sharedPreferences
	private SharedPreferences sharedPreferences;

	// *******************************************************************************************************************
	// Constructor. *
	// *******************************************************************************************************************
	public EfiPreferences(Context context)
	{
		// The file is named after the runtime class name, so a subclass instance would read and
		// write a different file.
		this.sharedPreferences = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
	}

	// *******************************************************************************************************************
	// Metodos para consultar preferencias. *
	// *******************************************************************************************************************
	public boolean isPhotoUploadAlways()
	{
		// With no saved value the default is PHOTO_UPLOAD_WIFI, so on a fresh install
		// isPhotoUploadWifi() is true and the other two upload getters are false. All three
		// getters must keep this same default or they could disagree.
		String value = this.getStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_WIFI);
		return value != null && value.equals(PHOTO_UPLOAD_ALWAYS);
	}

	public boolean isPhotoUploadWifi()
	{
		String value = this.getStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_WIFI);
		return value != null && value.equals(PHOTO_UPLOAD_WIFI);
	}

	public boolean isPhotoUploadDisabled()
	{
		String value = this.getStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_WIFI);
		return value != null && value.equals(PHOTO_UPLOAD_DISABLED);
	}

	public boolean isVoiceControlActive()
	{
		return this.getBooleanPreference(PREF_VOICE, false);
	}

	public boolean isStateConfirmActive()
	{
		return this.getBooleanPreference(PREF_CONFIRM_STATE, false);
	}

	public boolean isTrackingActive()
	{
		return this.getBooleanPreference(PREF_TRACKING, false);
	}

	public boolean isSoundActive()
	{
		// Defaults to true, so sound is on until setSound(false) is called.
		return this.getBooleanPreference(PREF_SOUND, true);
	}

	public boolean isConnectionAlertActive()
	{
		// Defaults to true, like sound; the other boolean settings default to false.
		return this.getBooleanPreference(PREF_CONNECTION_ALERT, true);
	}

	public boolean isServiceAlarmActive()
	{
		return this.getBooleanPreference(PREF_SERVICE_ALARM, false);
	}

	public boolean isGoogleMapsNavigator()
	{
		// With nothing saved the default is NAVIGATOR_GMAPS, so isGoogleMapsNavigator() is true
		// and the other two navigator getters are false; all three use the same default.
		String value = this.getStringPreference(PREF_NAVIGATOR, NAVIGATOR_GMAPS);
		return value != null && value.equals(NAVIGATOR_GMAPS);
	}

	public boolean isTomTomNavigator()
	{
		String value = this.getStringPreference(PREF_NAVIGATOR, NAVIGATOR_GMAPS);
		return value != null && value.equals(NAVIGATOR_TOMTOM);
	}

	public boolean isSygicNavigator()
	{
		String value = this.getStringPreference(PREF_NAVIGATOR, NAVIGATOR_GMAPS);
		return value != null && value.equals(NAVIGATOR_SYGIC);
	}

	// *******************************************************************************************************************
	// Metodos para asignar preferencias. *
	// *******************************************************************************************************************
	public void setAutoUploadPicturesDisabled()
	{
		this.saveStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_DISABLED);
	}
	public void setServiceAlarm(boolean value)
	{
		this.saveBooleanPreference(PREF_SERVICE_ALARM, value);
	}

	public void setAutoUploadPicturesWifi()
	{
		this.saveStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_WIFI);
	}

	public void setAutoUploadPicturesAlways()
	{
		this.saveStringPreference(PREF_PHOTO_UPLOAD, PHOTO_UPLOAD_ALWAYS);
	}

	public void setTracking(boolean value)
	{
		this.saveBooleanPreference(PREF_TRACKING, value);
	}

	public void setSound(boolean value)
	{
		this.saveBooleanPreference(PREF_SOUND, value);
	}

	public void setVoiceControl(boolean value)
	{
		this.saveBooleanPreference(PREF_VOICE, value);
	}

	public void setStateConfirm(boolean value)
	{
		this.saveBooleanPreference(PREF_CONFIRM_STATE, value);
	}

	public void setConnectionAlert(boolean value)
	{
		this.saveBooleanPreference(PREF_CONNECTION_ALERT, value);
	}

	public void setSygicNavigator()
	{
		this.saveStringPreference(PREF_NAVIGATOR, NAVIGATOR_SYGIC);
	}

	public void setGoogleMapsNavigator()
	{
		this.saveStringPreference(PREF_NAVIGATOR, NAVIGATOR_GMAPS);
	}

	public void setTomTomNavigator()
	{
		this.saveStringPreference(PREF_NAVIGATOR, NAVIGATOR_TOMTOM);
	}
	
	public void setSoundPath(String path)
	{
		this.saveStringPreference(PREF_SOUND_PATH, path);
	}
	
	// ******************************************************************************************************************
	// Metodos para leer/guardar preferencias *
	// ******************************************************************************************************************
	private void saveBooleanPreference(String key, boolean value)
	{
		// Every save opens its own editor, so consecutive setter calls are written as separate
		// edits rather than one batch.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after a setter already sees the new value.
		editor.apply();
	}

	private boolean getBooleanPreference(String key, boolean defaultValue)
	{
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	private void saveStringPreference(String key, String value)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	private String getStringPreference(String key, String defaultValue)
	{
		return sharedPreferences.getString(key, defaultValue);
	}
	
	public String getSoundPath()
	{
		// An empty string means no path has been saved.
		return this.getStringPreference(PREF_SOUND_PATH, "");
	}
}
