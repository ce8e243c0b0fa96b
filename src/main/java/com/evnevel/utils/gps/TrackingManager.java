/*
 * Keeps a process-wide list of tracking points, dropping those whose heading change is too small
 * for their speed, and hands them out once as a JSON batch. getList() lazily creates the single
 * instance and its list, and every static method goes through it.
 */
package com.evnevel.utils.gps;

import com.evnevel.Global;

import java.util.ArrayList;
import java.util.List;

public class TrackingManager {
    private static final int MAX_TRACKING_LIST = 100;

    private List<TrackingData> trackingList;
    private static TrackingManager instance;
    private Float lastBearing;

    public static void add(TrackingData trackingData) {
        // Clears everything once more than 100 points are held, so up to 101 are kept; getList()
        // also creates instance before it is used below.
        if (TrackingManager.getList().size() > MAX_TRACKING_LIST) {
            TrackingManager.getList().clear();
        }

        instance.addTrack(trackingData);
    }

    private void addTrack(TrackingData trackingData) {
        // Throws NumberFormatException for non-numeric text. The first point is always kept, and
        // lastBearing moves only when a point is kept, so small turns add up against the last
        // stored heading.
        float bearing = Float.parseFloat(trackingData.direction);
        float speed = Float.parseFloat(trackingData.speed);

        if (lastBearing == null || checkBearing(bearing,speed)) {
            lastBearing = bearing;
            trackingList.add(trackingData);
        }
    }

    // Solo se guarda el punto si el cambio de rumbo, relativo a la velocidad, es suficiente
    private boolean checkBearing(float bearing, float speed) {
        if (lastBearing == null) return true;
        // Example: last 90, new 120 at speed 10 gives 30 / 5 = 6, which is kept; at speed 20 it
        // gives 3, which is dropped. At speed 0 the result is infinity (kept) or, with no change,
        // NaN (dropped).
        float diff = Math.abs(Math.abs(lastBearing)-Math.abs(bearing));
        float index = diff / (0.5F * speed);
        return index > 5;
    }

    public static List<TrackingData> getList() {
        if (instance == null) instance = new TrackingManager();
        if (instance.trackingList == null) instance.trackingList = new ArrayList<>();
        return instance.trackingList;
    }

    public static void remove(TrackingData trackingData) {
        TrackingManager.getList().remove(trackingData);
    }

    public static String getJson() {
        // Every value, tripBegin included, is written as a quoted string, and the list is cleared
        // afterwards, so each point is returned only once.
        if (TrackingManager.getList().isEmpty()) {
            return null;
        }

        String json = "";
        boolean first = true;

        for (TrackingData trackingData : TrackingManager.getList()) {
            json += (first ? "" : ", ") + "{" +
                    "\"device\":\"" + Global.business().getNrotel() + "\"," +
                    "\"fecha_hora\":\"" + trackingData.dateTime + "\"," +
                    "\"latitud\":\"" + trackingData.latitude + "\"," +
                    "\"longitud\":\"" + trackingData.longitude + "\"," +
                    "\"velocidad\":\"" + trackingData.speed + "\"," +
                    "\"direccion\":\"" + trackingData.direction + "\"," +
                    "\"inicio_viaje\":\"" + trackingData.tripBegin + "\"," +
                    "\"distancia\":\"" + trackingData.distance + "\"," +
                    "\"velocidad_media\":\"" + trackingData.speedAverage + "\"" +
                    "}";
            first = false;
        }

        json = "{\"posiciones\":[" + json + "]}";

        TrackingManager.getList().clear();
        return json;
    }
}
