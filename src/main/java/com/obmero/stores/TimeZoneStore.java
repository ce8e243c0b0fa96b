/*
 * Base for location stores that resolve a TimeZone from the stored location nearest to a query. It
 * supplies the shared distance math: the central angle between two latitude/longitude points in
 * degrees, turned into kilometres.
 */
package com.obmero.stores;

import java.util.TimeZone;

public abstract class TimeZoneStore {

    public abstract void insert(Location location);

    public abstract TimeZone nearestTimeZone(Location location);

    protected double distanceInKilometers(double x1, double y1, double x2, double y2) {
        // Scales degrees by 111.1 km per degree, so two points one degree of latitude apart on the
        // same meridian come out as 111.1 km.
        return centralAngle(x1, y1, x2, y2) * 111.1;
    }

    protected double centralAngle(Location x, Location y) {
        return centralAngle(x.getLatitude(), x.getLongitude(), y.getLatitude(), y.getLongitude());
    }

    protected double centralAngle(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double theta1 = Math.toRadians(lon1);
        double phi2 = Math.toRadians(lat2);
        double theta2 = Math.toRadians(lon2);
        // Uses the spherical law of cosines; acos returns radians in [0, π], which are converted
        // to degrees below.
        double p = Math.acos(Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2)
                * Math.cos(theta2 - theta1));
        p = Math.toDegrees(p);
        if (!(p <= 180)) p = 360 - p;
        return p;
    }

    protected double distanceInKilometers(Location x, Location y) {
        return distanceInKilometers(x.getLatitude(), x.getLongitude(), y.getLatitude(), y.getLongitude());
    }
}
