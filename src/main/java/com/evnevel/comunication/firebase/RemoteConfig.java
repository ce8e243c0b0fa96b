/*
 * Fetches Firebase Remote Config values and turns them into public fields: an app version with a
 * critical-update flag, and two arrival distances. Each fetch runs asynchronously and activates
 * the fetched values when the fetch succeeds. It then reads the requested key, stores it and
 * reports to the activity through onRemoteConfigFetched or onRemoteConfigFailed. Defaults come
 * from the bundled XML resource, so a key still has a value when the fetch fails.
 */
package com.evnevel.comunication.firebase;

import android.support.annotation.NonNull;

import com.evnevel.activities.EfiActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import evnevel.com.R;

public class RemoteConfig {

  public static final String CONFIG_KEY_APP_VERSION = "app_version_code_test";
  public static final String CONFIG_KEY_AXA_DISTANCIA_LLEGADA_AUTOMATICA = "axa_distancia_llegada_automatica";
  public static final String CONFIG_KEY_LDA_DISTANCIA_LLEGADA_AUTOMATICA = "lda_distancia_llegada_automatica";
  /**
   * Cache lifetime passed to fetch: 60 * 60 = 3600 seconds, so a fetch within an hour of the last
   * one may be served from cache.
   */
  public static final int CACHE_EXPIRATION_TIME = 60 * 60; // 1 hour in seconds.

  private FirebaseRemoteConfig fbConfig;
  public boolean criticalUpdatePending;
  public int remoteAppVersion;
  /**
   * Both distances are null until their key has been fetched; after that each holds the parsed
   * value or 10.
   */
  public Integer ldaDistanciaLlegadaAutomatica;
  public Integer axaDistanciaLlegadaAutomatica;
  public boolean ldaAccidentPictures;

  public RemoteConfig() {
    FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder()
      .setDeveloperModeEnabled(false)
      .build();

    fbConfig = FirebaseRemoteConfig.getInstance();
    fbConfig.setConfigSettings(config);
    fbConfig.setDefaults(R.xml.remote_config_defaults);
  }

  public void checkUpdates(EfiActivity activity) {
    fetch(activity, CONFIG_KEY_APP_VERSION);
  }

  public void getAxaDistanciaLlegadaAutomatica(EfiActivity activity) {
    fetch(activity, CONFIG_KEY_AXA_DISTANCIA_LLEGADA_AUTOMATICA);
  }

  public void getLdaDistanciaLlegadaAutomatica(EfiActivity activity) {
    fetch(activity, CONFIG_KEY_LDA_DISTANCIA_LLEGADA_AUTOMATICA);
  }

  public void fetch(final EfiActivity activity, String name) {
    try {
      String key = name;
      long cacheExpiration = CACHE_EXPIRATION_TIME;

      // The constructor's settings turn developer mode off, so here cacheExpiration stays 3600.
      if (fbConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
        cacheExpiration = 0;
      }

      Task<Void> taskRemoteFetch = fbConfig.fetch(cacheExpiration);

      taskRemoteFetch.addOnFailureListener(e -> e.printStackTrace());

      taskRemoteFetch.addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
          // After config data is successfully fetched, it must be activated before newly fetched
          // values are returned.
          if (task.isSuccessful()) {
            fbConfig.activateFetched();
          }

          // The value is read even when the fetch failed, so the activity gets the last activated
          // or default value. On failure, both the failure listener and this listener run.
          String value = fbConfig.getString(key);
          try {
            setRemoteVariable(key, value);
            activity.onRemoteConfigFetched(key, value);
          } catch (Exception e) {
            e.printStackTrace();
            activity.onRemoteConfigFailed(key);
          }
        }
      });
    } catch (Exception e) {
      activity.onRemoteConfigFailed(name);
    }
  }

  private void setRemoteVariable(String name, String value) throws Exception {
    if (name.equals(CONFIG_KEY_APP_VERSION)) {//Updates
      try {
        // A "*" marks a critical update: "57*" sets criticalUpdatePending and makes
        // remoteAppVersion 57. An unparsable value leaves remoteAppVersion unchanged.
        if (value.contains("*")) {
          criticalUpdatePending = true;
          value = value.replace("*", "");
        }
        remoteAppVersion = Integer.parseInt(value);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (name.equals(CONFIG_KEY_AXA_DISTANCIA_LLEGADA_AUTOMATICA)) {
      onAxaDistanciaFetched(value);
    } else if (name.equals(CONFIG_KEY_LDA_DISTANCIA_LLEGADA_AUTOMATICA)) {
      onLdaDistanciaFetched(value);
    }
  }


  private void onLdaAccidentPictures(String value) {
    try {
      ldaAccidentPictures = Boolean.parseBoolean(value);
    } catch (Exception e) {
      ldaAccidentPictures = false;
    }
  }

  private void onAxaDistanciaFetched(String value) {
    try {
      // A non-numeric value falls back to 10.
      axaDistanciaLlegadaAutomatica = Integer.parseInt(value);
    } catch (Exception e) {
      axaDistanciaLlegadaAutomatica = 10;
    }
  }

  private void onLdaDistanciaFetched(String value) {
    try {
      ldaDistanciaLlegadaAutomatica = Integer.parseInt(value);
    } catch (Exception e) {
      ldaDistanciaLlegadaAutomatica = 10;
    }
  }
}
