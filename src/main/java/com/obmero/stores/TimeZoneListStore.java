/*
 * Keeps inserted locations in insertion order and answers nearest-zone queries by a linear scan
 * over great-circle distances. It returns the zone ID of the closest entry as a TimeZone.
 */
package com.obmero.stores;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneListStore extends TimeZoneStore {
    private List<Location> timeZones = new LinkedList<Location>();

    @Override
    public void insert(Location location) {
        timeZones.add(location);
    }

    @Override
    public TimeZone nearestTimeZone(Location location) {
        // Throws IndexOutOfBoundsException when nothing has been inserted; the strict comparison
        // below keeps the earliest inserted location on ties.
        Location nearest = timeZones.get(0);
        double smallestDistance = distanceInKilometers(location, nearest);

        for (Location place : timeZones.subList(1, timeZones.size())) {
            double distance = distanceInKilometers(location, place);
            if (distance < smallestDistance) {
                smallestDistance = distance;
                nearest = place;
            }
        }

        return TimeZone.getTimeZone(nearest.getZone());
    }
}
