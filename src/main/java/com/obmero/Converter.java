/*
 * Builds, once per process, a store of places read from a resource, and answers the time zone of
 * the nearest place. getInstance is the only way in. It loads the file into a TimeZoneListStore
 * before the instance is published, and after that getTimeZone only queries that store.
 */
package com.obmero;

import com.obmero.stores.Location;
import com.obmero.stores.TimeZoneListStore;
import com.obmero.stores.TimeZoneStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

/**
 * Answers the time zone of the nearest known place. The places come from the class path
 * resource timezones.csv next to this class: one "name;latitude;longitude;zone" a line, "#" lines
 * are comments.
 */
public class Converter implements IConverter {

    private static final String PLACES_FILE = "timezones.csv";

    private static Converter instance;

    private TimeZoneStore store = new TimeZoneListStore();

    /**
     * Reads the places file once, on the first call. A missing or unreadable file throws.
     */
    public static synchronized Converter getInstance() throws Exception {
        if (instance == null) {
            Converter converter = new Converter();
            converter.load();
            // The instance is set only after load succeeds, so a failed load leaves it null and
            // the next call reads the file again.
            instance = converter;
        }
        return instance;
    }

    private void load() throws Exception {
        // The name is relative, so it is looked up in this class's package.
        InputStream input = Converter.class.getResourceAsStream(PLACES_FILE);
        if (input == null) {
            throw new Exception("No se encuentra " + PLACES_FILE);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The name in fields[0] is not used. A line with fewer than four fields, or with a
                // non-numeric coordinate, throws and stops the load.
                String[] fields = line.split(";");
                store.insert(new Location(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]), fields[3]));
            }
        } finally {
            reader.close();
        }
    }

    @Override
    public TimeZone getTimeZone(double latitude, double longitude) {
        return store.nearestTimeZone(new Location(latitude, longitude, null));
    }
}
