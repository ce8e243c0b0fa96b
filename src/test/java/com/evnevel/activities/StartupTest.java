/*
 * Checks app startup. A launch with permissions starts the foreground Global service, loads the
 * collaborator through ws_get_colaborador and begins reporting device information and positions. A
 * denied permission shows an alert and closes the launcher without starting anything. A boot
 * broadcast opens the launcher. Each test starts from BackOffice.reset() and stops the host
 * afterwards.
 */
package com.evnevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evnevel.Global;

import evnevel.com.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.BackOffice;
import host.Host;

/** Launch and permissions, boot, and the core service. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void seed() {
        BackOffice.reset();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void launchWithPermissionsStartsTheServiceAndOpensTheMainScreen() {
        MainActivity main = Host.launch();

        // The business object exists and the service runs in the foreground with a notification.
        assertNotNull(Global.business());
        assertNotNull(shadowOf(Global.instance).getLastForegroundNotification());
        assertEquals("GRUASDEMO", Global.business().userInfo.colaboradorName);
        // The first collaborator request sends the device IMEI as nrotel.
        assertEquals(Host.IMEI, BackOffice.calls("ws_get_colaborador").get(0).get("nrotel"));
        // Device information and positions are sent after startup, so the test waits for both
        // calls.
        Host.waitFor(() -> !BackOffice.calls("ws_device_information").isEmpty() && !BackOffice.calls("ws_posicion").isEmpty());
        assertTrue(main.findViewById(R.id.mainBottomLayout) != null && !main.isFinishing());
    }

    @Test
    public void deniedPermissionsShowTheAlertAndCloseTheLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The permission array is read back from the request so the simulated result matches its
        // order.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;

        // One denial among three permissions is enough to refuse startup.
        launcher.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.debes_aceptar_permisos_app), shadowOf(alert).getMessage().toString());
        // Dismissing the alert finishes the launcher. No service is started, and Global.instance
        // stays null.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();

        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertNull(Global.instance);
    }

    @Test
    public void bootCompletedStartsTheLauncher() {
        // The boot broadcast goes through the app's receiver, which must start the launcher.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();

        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        // The launcher is started from outside an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
