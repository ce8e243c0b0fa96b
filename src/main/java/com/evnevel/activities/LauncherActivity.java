/*
 * Entry screen that shows a progress bar while checking location and storage permissions. If any
 * of those three is missing, Utils requests them; otherwise Utils starts the main service right
 * away. The permission callback either starts the service or shows an alert whose button closes
 * the screen. The evaluation of the grant results is delegated to
 * Utils.onRequestPermissionsResult.
 */
package com.evnevel.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.ProgressBar;

import com.evnevel.utils.Utils;

import evnevel.com.R;

public class LauncherActivity extends Activity {

    public LauncherActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);

        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progressBarLauncher);

        pbLoading.animate();

        int permissionLocation = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionReadStorage = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteStorage = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadPhoneState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        // Only location, read storage and write storage decide between asking for permissions and
        // starting the service.
        if (permissionLocation != PackageManager.PERMISSION_GRANTED
                || permissionReadStorage != PackageManager.PERMISSION_GRANTED
                || permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            Utils.requestAppPermissions(LauncherActivity.this) ;
        }
        else
        {
            Utils.startEfiMainService(LauncherActivity.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // When Utils reports that the grants are insufficient, the alert's button finishes this
        // activity, so the service is not started.
        if (!Utils.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            Utils.showAlert(this,"EvneVel",getString(R.string.debes_aceptar_permisos_app),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            LauncherActivity.this.finish();
                        }
                    });
        }
        else
        {

            // Reached only after Utils accepts the grant results, the same path as when every
            // needed permission was already held in onCreate.
            Utils.startEfiMainService(LauncherActivity.this);

        }
    }
}
