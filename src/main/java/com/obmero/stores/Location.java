/*
 * Holds a point in degrees and a time zone id; Converter uses it both for the stored places and
 * for queries.
 */
package com.obmero.stores;

/**
 * A place in degrees, latitude first, with the id of its time zone (e.g. "Europe/Madrid").
 */
public class Location {
    private double latitude;
    private double longitude;
    private String zone;

    public Location(double latitude, double longitude, String zone) {
        this.latitude = latitude;
        this.longitude = longitude;
        // The zone is null for the query points that Converter builds.
        this.zone = zone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getZone() {
        return zone;
    }
}
