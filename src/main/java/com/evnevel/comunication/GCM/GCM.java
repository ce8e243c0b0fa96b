/*
 * Obtains the current Firebase instance ID token and sends it, with the device ID, to the server
 * in a background task. Push is marked active before the upload starts, and marked inactive again
 * if the upload throws. A failed token request does nothing.
 */
package com.evnevel.comunication.GCM;

import android.content.Context;
import android.os.AsyncTask;

import com.evnevel.Global;
import com.evnevel.utils.gps.Locator;
import com.google.firebase.iid.FirebaseInstanceId;

public class GCM {

  Context context;

  public GCM(Context context) {
    this.context = context;
  }

  public void register() {

    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {

      if (!task.isSuccessful()) {
        // TODO: Ver si se hace algo en particular
        return;
      }

      // Get new Instance ID token
      String token = task.getResult().getToken();

      // The completion listener runs on the main thread, so the network registration is handed to
      // an AsyncTask.
      new RegisterTokenTask().execute(token);
    });
  }

  private class RegisterTokenTask extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      Locator.activatePush();
    }

    @Override
    protected String doInBackground(String... params) {
      try {
        String deviceId = Global.business().getDeviceId();
        String fcmToken = params[0];
        Global.ws().registerFCMId(deviceId, fcmToken);
      } catch (Exception e) {
        Locator.deactivatePush();
        e.printStackTrace();
      }
      return "";
    }
  }

}
