package com.evnevel.utils;

import android.content.DialogInterface;
import android.location.Location;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.services.axa.AxaRequestActivity;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.ChangeStatusAsyncTask;
import com.evnevel.utils.common.Log;

import java.util.List;

import elvodex.com.efilocation.EfiLocation;
import elvodex.com.efilocation.EfiLocationException;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CLocation;
import elvodex.com.efilocation.services.IEfiGeocoding;

/**
 * Utilidades para el manejo de Servicios de asistencia.
 *
 */
public class ServiceUtil {

    /**
     * Cambia el estado de un servicio y lo envia al servidor.
     *
     * @param activity Actividad que realiza la petcion.
     * @param service Servicio al que se cambia el estado.
     * @param newStatus Nuevo estado.
     */
    public static void changeStatusTask(final EfiActivity activity, final CService service, final ServiceState newStatus) {

        // Passing no coordinates makes located and finalized fall back to the GPS readings.
        // idOperacio and numKm are both passed as 0.
        changeStatusTask(activity, service, newStatus, null, null, 0, 0);
    }

    /**
     * Cambia el estado de un servicio y lo envia al servidor.
     * Si el nuevo estado es located o finalized se obtienen las coordenadas
     * y se realiza una llamada al sevicio de geocodificacion antes del envio.
     *
     * @param activity  Actividad que realiza la petición.
     * @param service   Servicio al que se cambia el estado.
     * @param newStatus Nuevo estado.
     * @param latitude  Lalitud donde se localiza el cambio.
     * @param longitude Longitud donde se localiza el cambio.
     * @param idOperacio Id de operacio.
     * @param numKm Número de kilometros.
     */
    public static void changeStatusTask(final EfiActivity activity, final CService service, final ServiceState newStatus, final String latitude, final String longitude, final int idOperacio, final int numKm) {
        Log.write(activity, "changeStatusTask: " + service.id + " -> " + newStatus.getStringValue());

        // Only located and finalized carry coordinates and a geocoded address. Every other state
        // sends null for both.
        if (newStatus == ServiceState.located || newStatus == ServiceState.finalized) {
            double lng = 0.0;
            double lat = 0.0;
            // Explicit coordinates take priority over the GPS. If either string is null, both
            // values come from the GPS. If parsing throws, whatever was parsed before the failure
            // is kept and the rest stays 0.0.
            if (longitude != null && latitude != null) {
                try {
                    lng = Double.parseDouble(longitude);
                    lat = Double.parseDouble(latitude);
                } catch (Exception ignored) {
                }
            } else {
                lng = Global.business().getGps().getLastValidLongitude();
                lat = Global.business().getGps().getLastValidLatitude();
            }
            // A longitude of exactly 0.0 is treated as having no fix. The last known location then
            // replaces both values; if that is null, both keep their current values.
            if (lng == 0.0) {
                Location tmpLocation = Global.business().getGps().getLastKnownLocation(activity);
                if (tmpLocation != null) {
                    lat = tmpLocation.getLatitude();
                    lng = tmpLocation.getLongitude();
                }
            }
            // These copies are needed because the anonymous listener can only capture final
            // variables.
            final double finalLatitude = lat;
            final double finalLongitude = lng;
            try {
                // Every path below starts exactly one ChangeStatusAsyncTask. The status is sent
                // even when geocoding fails or throws; only the address is lost.
                IEfiGeocoding geocoding = EfiLocation.geocoding();
                geocoding.getLocation(lat, lng, new IEfiLocationListener<List<CLocation>>() {
                    @Override
                    public void onSuccess(List<CLocation> result) {
                        CLocation cLocation = null;
                        if (result != null && result.size() > 0) {
                            // Only the first geocoding result is used. A null or empty list sends
                            // the status with no address.
                            cLocation = result.get(0);
                        }
                        new ChangeStatusAsyncTask(activity, service, newStatus, finalLatitude + "", finalLongitude + "", cLocation, idOperacio, numKm).execute();
                    }

                    @Override
                    public void onError(EfiLocationException e) {
                        Log.write(activity, "changeStatusTask: " + service.id + " -> " + newStatus.getStringValue() + " [ EfiLocation.geocoding() onError]");
                        new ChangeStatusAsyncTask(activity, service, newStatus, finalLatitude + "", finalLongitude + "", null, idOperacio, numKm).execute();
                    }
                });
            } catch (Exception ex) {
                Log.write(activity, "changeStatusTask: " + service.id + " -> " + newStatus.getStringValue() + " [ EfiLocation.geocoding() Exception " + ex.toString() + "]");
                new ChangeStatusAsyncTask(activity, service, newStatus, finalLatitude + "", finalLongitude + "", null, idOperacio, numKm).execute();
            }
        } else {
            // States without a location send null coordinates and a null address.
            new ChangeStatusAsyncTask(activity, service, newStatus, null, null, null, idOperacio, numKm).execute();
        }
    }

    /**
     * Obtiene las coordenadas de una localidad.
     *
     * @param axaActivity Actividad de la que se obntienen las coordenadas.
     */
    public static void getLocalidadTask(final AxaRequestActivity axaActivity) {
        // The progress dialog opened here is closed in onPostLocalidadTask, on both success and
        // error.
        axaActivity.showProgressDialog("Obteniendo coordenadas de la localidad...");
        // The country is appended to the search text. For example, "Toledo" is searched as
        // "Toledo, España".
        String localidad = axaActivity.localidadTextView.getText().toString() + ", España";
        EfiLocation.geocoding().searchLocation(localidad, new IEfiLocationListener<List<CLocation>>() {
            @Override
            public void onSuccess(List<CLocation> result) {
                String mensaje = "";
                if (result != null && result.size() > 0) {
                    CLocation mainResult = null;
                    // The first result that has a city is taken and results without one are
                    // skipped. If none has a city, the message stays empty.
                    for (CLocation cLocation : result) {
                        if (cLocation.city != null) {
                            mainResult = cLocation;
                            break;
                        }
                    }
                    if (mainResult != null) {
                        mensaje = "Localidad: " + mainResult.city + ", ";
                        if (mainResult.subregion.name != null) {
                            mensaje += mainResult.subregion.name + ", ";
                        }
                        mensaje += "\nCoordenadas: " + mainResult.latitude + ", " + mainResult.longitude;
                        // Coordinates are stored on the current service only when a city was
                        // found. Otherwise the previous values stay.
                        Global.business().currentService.poblacionAxaLatitud = mainResult.latitude + "";
                        Global.business().currentService.poblacionAxaLongitud = mainResult.longitude + "";
                    }
                }
                // An empty message makes onPostLocalidadTask show the not-found text instead.
                onPostLocalidadTask(axaActivity, mensaje);
            }

            @Override
            public void onError(EfiLocationException e) {
                onPostLocalidadTask(axaActivity, "");
            }
        });
    }

    /**
     * Resuelve y muestra al usuario el mensaje con las coordenadas for de una loacalidad.
     *
     * @param axaActivity Actividad de la que se obntienen las coordenadas.
     * @param mensaje Mensaje de las coordenads.
     */
    private static void onPostLocalidadTask(final AxaRequestActivity axaActivity, String mensaje) {

        // An empty message means nothing was found, on both the success and the error path.
        if (mensaje.isEmpty()) {
            mensaje = "No se han encontrado coordenadas para " + axaActivity.localidadTextView.getText().toString();
        }
        // For example, "120" km gives "Km solicitados: 120" followed by a new line and the
        // location text.
        String message = "Km solicitados: " + axaActivity.numKmTextView.getText().toString() + "\n" + mensaje;
        if (axaActivity.progressDialog != null) {
            axaActivity.progressDialog.dismiss();
        }
        // The km request is sent only when Aceptar is tapped. Cancelar, back or an outside touch
        // just close the dialog.
        Utils.showAlert(axaActivity, "Confirmar envío", message, "Aceptar", "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                axaActivity.requestKm();
            }
        });
    }
}
