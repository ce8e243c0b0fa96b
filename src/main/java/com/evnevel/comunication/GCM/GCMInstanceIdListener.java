package com.evnevel.comunication.GCM;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIdListener extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {
    // Registers the new token with the server.
    new GCM(this).register();
  }

}
