package com.obmero;

import java.util.TimeZone;

/**
 * Interface for retrieving the timezone for a location at specific coordinates of latitude and longitude.
 */
public interface IConverter {
    /**
     * Retrieves a TimeZone for a location with latitude x and longitude y.
     *
     * @return TimeZone
     * @param x latitude
     * @param y longitude
     */
    TimeZone getTimeZone(double x, double y);
}
