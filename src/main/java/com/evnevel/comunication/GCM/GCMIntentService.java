/*
 * Handles an incoming GCM intent by reading its extras and running one action, chosen by checks
 * made in a fixed order. The order is a log-upload request, then a carset service notice, then a
 * timeout carrying an assistance id, then a ping on the configured topic, and otherwise a position
 * report. Only intents whose type is a regular message are handled.
 */
package com.evnevel.comunication.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

  private static final int NOTIF_ALERTA_ID = 1;
  private static final String MENSAJE_TIMEOUT_AXA = "TimeOut TripleA-";

  public GCMIntentService() {
    super("GCMIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    Bundle extras = intent.getExtras();

    // Stops before any dispatch when there is nothing to read or the business layer is not set up,
    // since each branch below calls into it.
    if (extras == null || extras.isEmpty() || Global.business() == null) {
      return;
    }

    //If is GCM Message
    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

      CharSequence message = extras.getCharSequence("message");
      CharSequence contentText = extras.getCharSequence("contentText");
      CharSequence from = extras.getCharSequence("from");
      String idAsistenciaAxa = null;
      boolean hasIdAsistenciaAxa = false;

      if (contentText != null) {
        try {
          String contentTextValue = contentText.toString();
          // Example: contentText "TimeOut TripleA-42" leaves "42" as the id. Text that is only the
          // prefix leaves an empty id, so the timeout branch is not taken. replace drops the
          // prefix wherever it occurs, not just at the start.
          if (contentTextValue.contains(MENSAJE_TIMEOUT_AXA)) {
            //Si es un timeout, obtenemos el idAsistencia
            idAsistenciaAxa = contentTextValue.replace(MENSAJE_TIMEOUT_AXA, "");
            hasIdAsistenciaAxa = idAsistenciaAxa != null && !idAsistenciaAxa.isEmpty();
          }
        } catch (Exception e) {
          Log.write(getApplicationContext(), "Error extrayendo notificación de timeout Axa: " + e.toString());
        }
      }

      // Branch order matters: a message carrying both the log request and a timeout id only sends
      // logs.
      if (message != null && message.toString().equals("ENVIA LOS LOGS")) {
        Global.business().sendLogs(getApplicationContext());
      } else if (contentText != null && contentText.toString().equals("Ha recibido un servicio carset")) {
        Log.write(getApplicationContext(), "HA RECIBIDO UN SERVICIO DE CARSET");
        Global.business().sendCarsetNotification(getApplicationContext(), extras.getCharSequence("contentText").toString());
      } else if (hasIdAsistenciaAxa) {
        try {
          Global.business().timeoutAxaService(getApplicationContext(), idAsistenciaAxa);
        } catch (Exception e) {
          Log.write(getApplicationContext(), "Error tratando notificación de timeout Axa: " + e.toString());
        }
      } else if (from != null && from.toString().equals("/topics/" + Global.serverConfig().GCM_TOPIC)) {
        //check!
        Log.write(getApplicationContext(), "NOTIFICACION RECIBIDA ==> CONEXION CON LOS WS (METODO SIN QUERY) ==================>>");
        Global.ws().check();
      } else {
        Global.business().sendPosition();
      }
    }
  }

}
