package com.evnevel.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.activities.messages.MessageSendActivity;
import com.evnevel.activities.messages.MessagesInboxActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;
import com.obmero.Converter;

import evnevel.com.R;

import java.math.BigInteger;
import java.util.List;

/**
 * Utilidades app.
 *
 */
@SuppressLint("NewApi")
public class Utils {

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public static void hideKeyboard(Activity act) {
        View view = act.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * LLamada al reconocimiento de vos del sistema.
     *
     * @param activity Actividad que realiza el reconocimiento.
     */
    public static void checkVoiceRecognizer(final Activity activity) {
        // Check to see if a recognition activity is present
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model returns any spoken phrase, which processMatches then compares
        // against its commands.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.recognition_test));
        try {
            // The result comes back to the activity's onActivityResult under this request code.
            activity.startActivityForResult(intent, Global.VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            // Any failure to start recognition, not only a missing recognizer, leads to the update
            // prompt.
            final String appPackageName = "com.google.android.googlequicksearchbox";
            showAlert(activity, "Control por voz", "Necesitas actualizar el software de reconocimiento de voz para poder utilizar esta característica", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market: link opens the store app. The web address is used when no
                        // app handles that link.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        }
    }

    /**
     * Muestra un mensaje por pantalla.
     *
     * @param activity             Actividad que realiza la llamada,
     * @param title                Titulo del mensaje.
     * @param messageId            Ruta del mensaje que se va mostrar.
     */
    public static void showAlert(final Context activity, String title, int messageId) {
        // messageId must be a string resource id.
        showAlert(activity, title, activity.getString(messageId));
    }

    /**
     * Shows a single Ok button that only closes the dialog.
     */
    public static void showAlert(final Context activity, String title, String message) {
        showAlert(activity, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public static void showAlert(final Context activity, String title, String message, DialogInterface.OnClickListener neutralButtonOnclick) {
        showAlert(activity, title, message, "Ok", null, neutralButtonOnclick);
    }

    public static void showAlert(final Context activity, String title, String message, String neutralButtonText, DialogInterface.OnClickListener neutralButtonOnclick) {
        showAlert(activity, title, message, neutralButtonText, null, neutralButtonOnclick);
    }

    /**
     * negativeButtonText is shown on a button that only dismisses. When it is null,
     * that button is not shown and the dialog cannot be cancelled with back or an outside touch,
     * so the neutral button is the only way out.
     */
    public static void showAlert(final Context activity, String title, String message, String neutralButtonText, String negativeButtonText, DialogInterface.OnClickListener neutralButtonOnclick) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        boolean mostrarBCancelar = negativeButtonText != null;
        alert.setTitle(title)
                .setMessage(message)
                .setCancelable(mostrarBCancelar)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(neutralButtonText, neutralButtonOnclick);

        alert.show();
    }

    /**
     * Genera y muestra un mensage Toast con el mensaje indicado por parametro.
     *
     * @param activity Actividad que realiza la lamada al mensaje.
     * @param message  Mensaje que se mostrara.
     */
    public static void showToast(Context activity, int message) {
        showToast(activity, activity.getString(message));
    }

    public static void showToast(Context activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Solicita los permisos necesarios para que la App pueda funcionar.
     *
     * @param activity Actividad de la que se solicitan los permisos.
     */
    public static void requestAppPermissions(Activity activity) {
        Permissions.requestAppPermissions(activity);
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
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        return Permissions.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Genera el cuadro de dialogo con un mensaje y un unico botón (ok) que muestra si se ha
     * producido algún tipo de error.
     *
     * @param activity    Actividad que realiza la lamada al mensaje.
     * @param mensaje     Mensaje de error que se mostrara.
     * @param titulo_idpl Titulo de la ventana del dialogo.
     */
    public static void showMessageAndReturn(final Context activity, String mensaje, String titulo_idpl) {

        // activity must be an Activity, because OK casts it to finish the screen after stopping
        // any sound. The dialog cannot be cancelled, so the screen closes only through OK.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mensaje).setTitle(titulo_idpl).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Sound.stop();
                        ((Activity) activity).finish();
                    }
                });

        AlertDialog alert = builder.create();
        try {
            // show() can throw, for example when the activity's window is no longer valid. The
            // error is only printed and no dialog appears.
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Genera el cuadro de dialogo con un mensaje y un unico botón (ok) que muestra si se ha
     * producido algún tipo de error.
     *
     * @param activity    Actividad que realiza la llamada al mensaje.
     * @param mensaje     Mensaje de error que se mostrara.
     * @param titulo_idpl Titulo de la ventana del dialogo.
     */
    public static void showMessage(final Context activity, String mensaje, String titulo_idpl) {
        // The default OK only stops the sound. The dialog closes and the screen stays open.
        showMessage(activity, mensaje, titulo_idpl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Sound.stop();
            }
        });
    }

    public static void showMessage(final Context activity, String mensaje, String titulo, DialogInterface.OnClickListener positiveButtonOnClick) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mensaje).setTitle(titulo).setCancelable(false)
                .setPositiveButton(R.string.ok, positiveButtonOnClick);
        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Procesa la respuesta de un reconocimiento de vos.
     *
     * @param activity Actividad que realizo la llamada.
     * @param matches  Lista con las respuesta recogidas por el sistema.
     */
    @SuppressLint("NewApi")
    public static void processMatches(Activity activity, List<String> matches) {

        // matches must not be null. Phrases are checked in the given order, ignoring case. The
        // first one equal to a command opens its screen, and the remaining phrases are ignored.
        for (String match : matches) {
            if (match.toLowerCase().equals("servicios")) {
                Intent intent = new Intent(activity, ServiceListActivity.class);
                activity.startActivity(intent);
                break;
            }
            if (match.toLowerCase().equals("mensaje nuevo")) {
                Intent intent = new Intent(activity, MessageSendActivity.class);
                activity.startActivity(intent);
                break;
            }
            if (match.toLowerCase().equals("mensajes entrantes")) {
                Intent intent = new Intent(activity, MessagesInboxActivity.class);
                activity.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Comprueba si el dispositivo donde se ejecuta App.
     *
     * @param activity Actividad que realiza la petición.
     * @return - TRUE, si la App se ejecuta en un tablet.
     * - FALSE, en otro caso.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTablet(Activity activity) {
        // Uses the shorter screen side in dp, so the result depends neither on orientation nor on
        // density. For example, 800x1280 pixels at mdpi gives 800 dp, which is above 600 and counts
        // as a tablet, while 1080x1920 at xxhdpi gives 360 dp, a phone.
        int minimunScreenWidth = getMinimunScreenWidth(activity);

        return minimunScreenWidth / activity.getResources().getDisplayMetrics().density > 600;
    }

    /**
     * Devuelve el valor mínimo que puede obtener la pantalla del
     * dispositivo donde se ejecuta la App.
     *
     * @param activity Actividad que realiza la petición.
     * @return Valor mínimo de la pantalla.
     */
    @SuppressWarnings("deprecation")
    public static int getMinimunScreenWidth(Activity activity) {

        int screenWidth;
        int screenHeight;

        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        // Display.getSize does not exist below API 13, so the deprecated getters are used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        return screenWidth < screenHeight ? screenWidth : screenHeight;
    }

    /**
     * Comprueba si hay una nueva version disponible de la App.
     *
     * @param activity Actividad que realiza la solicitud.
     * @return - TRUE, si existe una nueva version.
     * @throws Exception Error que puede producirse.
     */
    public static boolean existUpdate(Context activity) throws Exception {
        // Versions are compared part by part, runs of digits by their value and other text as
        // text. For example, "2.1 (135)" comes before "2.2" and gives true, and "2.10" after "2.9".
        // If the version lookup failed, the empty string comes before any non-empty value, so an
        // update is reported.
        return compareVersions(getSoftwareVersion(activity), Global.ws().getLastUpdate()) < 0;
    }

    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        String[] partsB = b.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        for (int i = 0; i < partsA.length && i < partsB.length; i++) {
            int result = partsA[i].matches("\\d+") && partsB[i].matches("\\d+")
                    ? new BigInteger(partsA[i]).compareTo(new BigInteger(partsB[i]))
                    : partsA[i].compareTo(partsB[i]);
            if (result != 0) {
                return result;
            }
        }
        return partsA.length - partsB.length;
    }

    /**
     * Obtiene la versión de la aplicacion.
     *
     * @param context Contexto de la aplicación.
     * @return Versión de la aplicación.
     */
    public static String getSoftwareVersion(Context context) {
        String version = "";
        try {
            // The package name is fixed rather than taken from the context. The " (135)" suffix is
            // part of the returned text and of the update comparison. For example, versionName
            // "2.4" gives "2.4 (135)".
            version = context.getPackageManager().getPackageInfo(
                    "evnevel.com", //Nombre del paquete
                    PackageManager.GET_META_DATA).versionName
                    + " (135)";
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the empty string is returned.
            Log.write(context, e);
        }
        return version;
    }

    /**
     * Abre la actividad principal en una tarea nueva si la aplicacion ya esta
     * activa; en otro caso, la activa.
     *
     * @param activity Actividad que realiza la llamada
     */
    public static void startEfiMainService(Activity activity) {
        // A non-null Global.instance means the app is running. MainActivity's task is cleared and
        // MainActivity starts as its new root.
        if (Global.instance != null) {
            Intent intentMonitor = new Intent(activity, MainActivity.class);
            intentMonitor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intentMonitor);
        } else {
            // Otherwise the app is activated instead of opening the screen directly.
            Global.activate(activity);
        }
    }

    public static String getZonaHoraria(Context context, float latitude, float longitude) {
        try {
            // The time zone comes from the coordinates alone. Any failure in the lookup falls back
            // to Europe/Madrid.
            return Converter.getInstance().getTimeZone(latitude, longitude).getID();
        } catch (Exception e) {
        }
        return "Europe/Madrid";
    }

    public static boolean checkPermissions(Context context) {
        // These are the same three permissions that Permissions.requestAppPermissions asks for.
        // The result is true only if all three are granted.
        boolean permisoLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permisoStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean permisoPhoneState = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        return permisoLocation && permisoStorage && permisoPhoneState;
    }
}
