/*
 * Computes distances between coordinates in three ways: a local great-circle formula returning
 * whole metres, a web-service route lookup whose text distance is parsed into kilometres, and a
 * distance-matrix request built from a service record, its base and a third coordinate pair. The
 * two service-backed methods go through Global.ws(), and caught failures are logged through Log
 * rather than thrown.
 */
package com.evnevel.utils.gps;

import android.content.Context;
import android.location.Location;

import com.evnevel.Global;
import com.evnevel.business.CBase;
import com.evnevel.business.CService;
import com.evnevel.utils.common.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Distances {

    /**
     * Uses an earth radius of 6371 km and multiplies by 1000, truncating to int, so the result is
     * metres. Math.min keeps the asin argument at most 1 when rounding pushes it over. Traced for
     * (0,0) to (1,0): the cosine factor is 1, the root is sin(0.5°), and 2·6371·0.5° in radians is
     * about 111.19 km, returned as 111194.
     */
    public static int calculateDistanceByHaversineFormula(final double myLatitude, final double myLongitude,
                                                          final double targetLatitude, final double targetLongitude) {
        final int radio = 6371;
        final double rMyLongitude = Math.toRadians(myLongitude);
        final double rMyLatitude = Math.toRadians(myLatitude);
        final double rTargetLatitude = Math.toRadians(targetLatitude);
        final double rTargetLongitude = Math.toRadians(targetLongitude);
        return (int) (2 * radio * Math.asin(Math.min(
                1,
                Math.sqrt((Math.sin((rTargetLongitude - rMyLongitude) / 2)) *
                        (Math.sin((rTargetLongitude - rMyLongitude) / 2))
                        + Math.cos(rMyLongitude) * Math.cos(rTargetLongitude)
                        * (Math.sin((rTargetLatitude - rMyLatitude) / 2)) *
                        (Math.sin((rTargetLatitude - rMyLatitude) / 2)))))
                * 1000);
    }

    /**
     * Returns the distance of the first leg of the first route in the web-service reply. The outer
     * catch of Throwable turns even errors that escape the inner handler into a 0 result.
     */
    public static double calculateDistance(Context context, Location location, Location poliza) {
        try {
            double distance = 0;
            try {
                String response = Global.ws().getDistance(location, poliza);
                JSONObject json = new JSONObject(response);
                JSONArray routeArray = json.getJSONArray("routes");
                if (routeArray != null && routeArray.length() > 0) {
                    json = routeArray.getJSONObject(0);
                    JSONArray legs = json.getJSONArray("legs");
                    json = legs.getJSONObject(0);
                    json = json.getJSONObject("distance");
                    // Every character except digits and dots is removed, and a distance in metres is
                    // turned into kilometres. "1,234 km" parses as 1234, "12.3 km" as 12.3 and "850 m"
                    // as 0.85. Any failure here, or an empty routes array, leaves the result at 0.
                    distance = Double.parseDouble(json.getString("text").replaceAll("[^\\.0123456789]", ""));
                    if (json.getString("text").trim().endsWith(" m")) {
                        distance = distance / 1000;
                    }
                }
            } catch (Exception e) {
                Log.write(context, e);
            }
            return distance;
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Returns the distance-matrix result for the service's base, incident point and a third point,
     * or null when the third latitude is zero or no base with a latitude is found. The third point
     * comes from the service's poblacionAxa fields when set, otherwise from the longString and
     * latString arguments, which are parsed without a catch, so unparsable text there throws to
     * the caller.
     */
    public static String calculateAxaDistance(Context context, CService service, String longString, String latString) {

        double latAxa = 0, lonAxa = 0;

        if (service.poblacionAxaLatitud != null && !service.poblacionAxaLatitud.isEmpty()) {
            try {
                latAxa = Double.parseDouble(service.poblacionAxaLatitud);
                lonAxa = Double.parseDouble(service.poblacionAxaLongitud);
            } catch (Exception e) {
                Log.write(context, "Warning: poblacion coord axa: " + e.toString());
            }
        } else if (longString != null && !longString.isEmpty()) {
            latAxa = Double.parseDouble(latString);
            lonAxa = Double.parseDouble(longString);
        }

        CBase base = null;
        // The base is looked up only for a positive idBase present in the business base map.
        if (service.idBase > 0 && Global.business().getBases().containsKey(service.idBase))
            base = Global.business().getBases().get(service.idBase);

        if (latAxa != 0 && base != null && !base.lat.equals("")) {
            Location locationBase = new Location(""), locationIncidente = new Location(""), locationAxa = new Location("");

            // If any parse here fails, the error is logged and the request still goes out, with
            // the Location fields not yet set left at their initial zero; the incident latitude is
            // read from the Y field and the longitude from the X field.
            try {
                locationBase.setLatitude(Double.parseDouble(base.lat));
                locationBase.setLongitude(Double.parseDouble(base.lng));
                locationIncidente.setLatitude(Double.parseDouble(service.incidentGPSPositionY));
                locationIncidente.setLongitude(Double.parseDouble(service.incidentGPSPositionX));
                locationAxa.setLatitude(latAxa);
                locationAxa.setLongitude(lonAxa);
            } catch (Exception e) {
                Log.write(context, "Efi-warning: " + e.toString());
            }

            return Global.ws().calculateDistanceMatrix(context, locationBase, locationIncidente, locationAxa);
        }
        return null;
    }


}
