package com.evnevel.comunication.GCM;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIdListener extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {
    // Starts GCMIntentService with an intent that carries no extras.
    Intent intent = new Intent(this, GCMIntentService.class);
    startService(intent);
  }

}
