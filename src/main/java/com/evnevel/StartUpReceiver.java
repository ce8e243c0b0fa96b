/*
 * Opens LauncherActivity in a new task each time a broadcast reaches this receiver, which then
 * handles permissions and starting the service.
 */
package com.evnevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnevel.activities.LauncherActivity;

public class StartUpReceiver extends BroadcastReceiver {

    public StartUpReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent iStart = new Intent(context, LauncherActivity.class);
        // The receiver's context is not an activity, so starting one from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        iStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(iStart);
    }
}
