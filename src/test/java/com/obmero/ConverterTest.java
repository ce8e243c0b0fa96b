/*
 * Checks that Converter.getInstance().getTimeZone gives the expected zone ID for points in
 * mainland Spain, the Canaries, Portugal, Ceuta and Melilla, and the Balearics. The zone helper
 * passes the coordinates through the float cast first, so the lookup is tested with the precision
 * it gets in use.
 */
package com.obmero;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The time zone of a coordinate, asked as Utils.getZonaHoraria asks it (float coordinates).
 */
public class ConverterTest {

    private static String zone(double latitude, double longitude) throws Exception {
        // The cast narrows each coordinate to float, about seven significant digits, before the
        // lookup; getID() gives the zone name compared against.
        return Converter.getInstance().getTimeZone((float) latitude, (float) longitude).getID();
    }

    @Test
    public void answersTheZoneOfThePlace() throws Exception {
        // Madrid, Puerta del Sol
        assertEquals("Europe/Madrid", zone(40.4169, -3.7035));
        // Las Palmas de Gran Canaria, and the south of Tenerife
        assertEquals("Atlantic/Canary", zone(28.1248, -15.4300));
        assertEquals("Atlantic/Canary", zone(28.0500, -16.7200));
        // Lisbon, and Porto
        assertEquals("Europe/Lisbon", zone(38.7071, -9.1355));
        assertEquals("Europe/Lisbon", zone(41.1496, -8.6110));
        // Ceuta and Melilla
        assertEquals("Africa/Ceuta", zone(35.8880, -5.3160));
        assertEquals("Africa/Ceuta", zone(35.2940, -2.9380));
        // Palma de Mallorca and Barcelona
        assertEquals("Europe/Madrid", zone(39.5710, 2.6460));
        assertEquals("Europe/Madrid", zone(41.4036, 2.1744));
    }
}
