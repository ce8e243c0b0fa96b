/*
 * Checks ToolsActivity. The torch button turns the flash of camera "0" on and off and refuses with
 * a toast when the flash feature is missing. The external tool buttons open an explicit diagnosis
 * activity and a VIEW intent for the guard page. The camera and the package manager are configured
 * through Robolectric shadows before the screen is shown.
 */
package com.evnevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import host.Host;

/** The torch and the external tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void seed() {
        BackOffice.reset();
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void torchTurnsOnAndOffAndIsRefusedWithoutAFlash() {
        Host.launch();
        CameraManager cameras = Host.app().getSystemService(CameraManager.class);
        // A camera with id "0" and the flash feature must both exist before the torch can be
        // switched.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ToolsActivity tools = Host.show(ToolsActivity.class, new Intent());

        // Each click toggles the torch, so two clicks leave it off.
        Host.click(tools, "Linterna");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        Host.click(tools, "Linterna");
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // Without the flash feature the click shows the unsupported toast and leaves the torch
        // off.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Host.click(tools, "Linterna");
        assertEquals("Este dispositivo no soporta esta funcionalidad", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void externalToolsOpenTheDiagnosisAppAndTheGuardPage() {
        Host.launch();
        ToolsActivity tools = Host.show(ToolsActivity.class, new Intent());
        // Activities started while showing the screen are dropped, so the next intents read are
        // the ones the clicks start.
        while (shadowOf(tools).getNextStartedActivity() != null)
            ;
        Host.click(tools, "Diagnosis");
        // The diagnosis tool is opened through an explicit component in another package.
        assertEquals("com.dallevan/.DalleVanActivity", shadowOf(tools).getNextStartedActivity().getComponent().flattenToShortString());
        Host.click(tools, "Grúa de guardia");
        // The guard page opens as a VIEW intent on its URL.
        Intent guard = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guard.getAction());
        assertEquals("http://towtruck-guard.example/", guard.getDataString());
    }
}
