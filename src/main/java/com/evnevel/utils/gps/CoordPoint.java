package com.evnevel.utils.gps;

/**
 * The constructor takes latitude first, then longitude.
 */
public class CoordPoint {

    public CoordPoint(Double latitude, Double longitude) {
        latitud = latitude;
        longitud = longitude;
    }

    /**
     * Boxed values, so either one may be null.
     */
    public Double latitud, longitud;

}
