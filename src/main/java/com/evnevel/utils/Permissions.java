package com.evnevel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Utilidad para gestionar solicitar los permisos necesarios para
 * poder utilizar la App.
 *
 */
public class Permissions {

    /**
     * Identificativo de la peticion de permisos.
     */
    public static final int APP_PERMISSIONS_REQUEST_ID = 100;

    /**
     * Solicita los permisos necesarios para que la App pueda funcionar.
     *
     * @param activity Actividad de la que se solicitan los permisos.
     */
    public static void requestAppPermissions(Activity activity) {
        // These are the same three permissions that Utils.checkPermissions tests. The answer comes
        // back with APP_PERMISSIONS_REQUEST_ID.
        ActivityCompat.requestPermissions(activity, new String[]
                {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                }, APP_PERMISSIONS_REQUEST_ID
        );
    }


    /**
     * Gestiona los eventos de la respuesta de los permisos solicitados.
     *
     * @param requestCode  Código con el identificativo de la petición.
     * @param permissions  Lista de los permisos solicitados.
     * @param grantResults Resultado de la petición de permisos.
     * @return - TRUE, si es una respuesta de la peticion de permsios de App.
     * - FALSE, en otro caso.
     */
    public static boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // A response to any other request code returns false, so callers can tell it apart from
        // their own requests.
        boolean permissionGranted = false;

        if (requestCode == APP_PERMISSIONS_REQUEST_ID) {
            permissionGranted = true;
            // The result is true only if every result is granted. An empty grantResults never
            // enters the loop and leaves it true.
            for (int gr : grantResults) {
                permissionGranted = permissionGranted && gr == PackageManager.PERMISSION_GRANTED;
            }
        }

        return permissionGranted;
    }
}
