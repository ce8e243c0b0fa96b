/*
 * Turns the device flashlight on and off and opens two outside destinations: another app, which
 * falls back to its store page, and a web page. A tap on the lantern button flips flashOn and
 * passes it to setFlashlight. setFlashlight asks for the CAMERA permission when it is missing and
 * otherwise calls setFlashlightAux. On API 23 and above, setFlashlightAux drives the torch of the
 * first camera through CameraManager. Below API 23 it opens the legacy Camera in torch mode and
 * keeps it in mCamera until the off call releases it. Leaving the screen by pause or by the return
 * button switches the torch off through releaseCamera.
 */
package com.evnevel.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

public class ToolsActivity extends EfiActivity
{
    /**
     * Set only on the pre-23 path; holds the open camera from the on call until the off call or
     * releaseCamera releases it.
     */
    private Camera mCamera;

    /**
     * Torch state the user asked for; each lantern tap flips it, and onCreate starts it at false.
     */
    private boolean flashOn;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        flashOn = false;
    }

    public void setFlashlight(boolean flag)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 50 is not checked in onRequestPermissionsResult, which only looks at
            // the current permission state.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 50 );
        }else
        {
            setFlashlightAux(flag);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Whenever the camera permission is held after a request, the torch is turned on, whatever
        // flag the first call carried.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            setFlashlightAux(true);
        }
    }

    private void setFlashlightAux(boolean flag)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 23)
            {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Uses the first id in the camera list; an empty list throws here and ends in the
                // catch, which only logs.
                String cameraId = manager.getCameraIdList()[0];
                manager.setTorchMode(cameraId, flag);
            }else
            {
                if(flag)
                {
                    // The opened camera is stored so the off branch can stop its preview and
                    // release it.
                    mCamera = Camera.open();
                    Camera.Parameters p = mCamera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(p);
                    mCamera.startPreview();
                }else
                {
                    // An off call with no open camera throws a NullPointerException here, which
                    // the catch logs.
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        }catch(Exception e)
        {
            Log.write(this.getThis(), "Error al iniciar linterna: " + e.toString());
        }
    }

    @Override
    public void onPause()
    {
        // Runs before super.onPause so the torch is switched off whenever the screen leaves the
        // foreground.
        releaseCamera();

        super.onPause();
    }

    @SuppressWarnings("deprecation")
    private void releaseCamera()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 23)
            {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String cameraId = manager.getCameraIdList()[0];
                manager.setTorchMode(cameraId, false); //Turn Off
            }else if(mCamera != null)
            {
                // On the legacy path, only a camera that is still open is released, and the field
                // is cleared so a later on call opens it again.
                mCamera.release();
                mCamera = null;
            }
        }catch(Exception e)
        {
            Log.write(this.getThis(), e);
        }
    }

    @Override
    protected void onClickReturn()
    {
        releaseCamera();
        super.onClickReturn();
    }


    @Override
    public int getLayoutResource()
    {
        return R.layout.activity_tools;
    }

    public void onClickLattern(View view)
    {
        // flashOn is flipped only on devices that report a camera flash, so the stored state still
        // matches the torch on devices without one.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            flashOn = !flashOn;
            setFlashlight(flashOn);
        }else
        {
            Utils.showToast(this, "Este dispositivo no soporta esta funcionalidad");
        }
    }

    public void onClickDallevan(View view)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Explicit component of the other app; if that app is not installed, startActivity
            // throws and the store fallback runs.
            intent.setComponent(new ComponentName("com.dallevan", "com.dallevan.DalleVanActivity"));
            startActivity(intent);
        }catch(Exception e)
        {
            try
            {
                // The market link needs a store app; when none can handle it,
                // ActivityNotFoundException leads to the web store link.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.dallevan")));
            }catch (ActivityNotFoundException anfe1)
            {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.dallevan")));
            }
        }
    }

    public void onClickGruaGuardia(View view)
    {
        try
        {
            // Any failure to open the page, such as having no browser, is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://towtruck-guard.example/")));
        }catch(Exception e)
        {
            Log.write(this.getThis(), e);
        }
    }
}
