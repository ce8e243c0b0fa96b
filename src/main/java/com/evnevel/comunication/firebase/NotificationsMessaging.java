/*
 * Receives Firebase Cloud Messaging messages, turns the payload into a key/value map and runs one
 * action, chosen by checks made in order. The order is a log-upload request, then a carset service
 * notice, then a timeout carrying an assistance id, and otherwise a position report. A
 * notification body is read as a JSON object; without one, the data payload is used. New tokens
 * are sent to the server together with the device ID.
 */
package com.evnevel.comunication.firebase;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class NotificationsMessaging extends FirebaseMessagingService {

  private static final String MENSAJE_TIMEOUT_AXA = "TimeOut TripleA-";

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> extras = null;
    String idAsistenciaAxa = null;
    boolean hasIdAsistenciaAxa = false;

    try {
      // Example body {"contentText":"TimeOut TripleA-42","n":5,"o":{"a":1}} gives contentText
      // "TimeOut TripleA-42", n "5" and o {"a":1}. If the body is valid JSON but not an object,
      // the map is already created empty when getAsJsonObject throws, so processing goes on to the
      // position report. If parsing itself fails, extras stays null and nothing is done.
      if (message.getNotification() != null && message.getNotification().getBody() != null) {
        String jsonBody = message.getNotification().getBody();
        JsonElement element = new JsonParser().parse(jsonBody);
        extras = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
          // A string entry gives its text, without the JSON quotes.
          extras.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
        }
      } else {
        extras = message.getData();
      }
    } catch (Exception e) {
      Log.write(getApplicationContext(), "Error parseando notificación: " + e.toString());
    }

    if (extras == null) {
      return;
    }

    CharSequence messageText = extras.get("message");
    CharSequence contentText = extras.get("contentText");
    CharSequence from = extras.get("from");

    if (contentText != null) {
      try {
        String contentTextValue = contentText.toString();
        // Keeps the text after the prefix as the id, e.g. "TimeOut TripleA-42" gives "42"; a bare
        // prefix gives an empty id and no timeout handling.
        if (contentTextValue.contains(MENSAJE_TIMEOUT_AXA)) {
          //Si es un timeout, obtenemos el idAsistencia
          idAsistenciaAxa = contentTextValue.replace(MENSAJE_TIMEOUT_AXA, "");
          hasIdAsistenciaAxa = idAsistenciaAxa != null && !idAsistenciaAxa.isEmpty();
        }
      } catch (Exception e) {
        Log.write(getApplicationContext(), "Error extrayendo notificación de timeout Axa: " + e.toString());
      }
    }

    if (messageText != null && messageText.toString().equals("ENVIA LOS LOGS")) {
      Global.business().sendLogs(getApplicationContext());
    } else if (contentText != null && contentText.toString().equals("Ha recibido un servicio carset")) {
      Log.write(getApplicationContext(), "HA RECIBIDO UN SERVICIO DE CARSET");
      Global.business().sendCarsetNotification(getApplicationContext(), extras.get("contentText").toString());
    } else if (hasIdAsistenciaAxa) {
      try {
        Global.business().timeoutAxaService(getApplicationContext(), idAsistenciaAxa);
      } catch (Exception e) {
        Log.write(getApplicationContext(), "Error tratando notificación de timeout Axa: " + e.toString());
      }
    } else {
      if (Global.business() != null) {
        Global.business().sendPosition();
      }
    }
  }

  @Override
  public void onNewToken(String fcmToken) {
    // Registration failures are only printed; nothing here retries them.
    try {
      String deviceId = Global.business().getDeviceId();
      Global.ws().registerFCMId(deviceId, fcmToken);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
