package com.obmero;

import java.util.TimeZone;

/**
 * Interface for retrieving the timezone for a location at specific coordinates of latitude and longitude.
 */
public interface IConverter {
    /**
     * Retrieves a TimeZone for a location at these coordinates.
     *
     * @return TimeZone
     * @param latitude latitude
     * @param longitude longitude
     */
    TimeZone getTimeZone(double latitude, double longitude);
}
