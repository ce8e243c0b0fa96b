package com.evnevel.utils.gps;

/**
 * The constructor takes latitude first (y), then longitude (x).
 */
public class CoordPoint {

    public CoordPoint(Double y, Double x) {
        latitud = y;
        longitud = x;
    }

    /**
     * Boxed values, so either one may be null.
     */
    public Double latitud, longitud;

}
