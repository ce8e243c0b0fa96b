/*
 * Adds only a constructor, so every geocoding request is served, unchanged, by the inherited
 * platform Geocoder code.
 */
package elvodex.com.efilocation.providers.here.services;

import android.content.Context;

import elvodex.com.efilocation.providers.google.services.EfiGeocodingGoogle;

/**
 * The "HERE" provider. No HERE service can be reached, so it answers through the platform's
 * Geocoder, as EfiGeocodingGoogle does.
 */
public class EfiGeocodingHere extends EfiGeocodingGoogle {

    public EfiGeocodingHere(Context context) {
        super(context);
    }
}
