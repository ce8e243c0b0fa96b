/*
 * Keeps one provider name per service index and turns the geocoding entry into a Google or HERE
 * geocoding service.
 */
package elvodex.com.efilocation;

import android.content.Context;

import elvodex.com.efilocation.providers.google.services.EfiGeocodingGoogle;
import elvodex.com.efilocation.providers.here.services.EfiGeocodingHere;
import elvodex.com.efilocation.services.IEfiGeocoding;

public class EfiLocationProvider {

    private static final String LOCATION_PROVIDER_GOOGLE = "Google";
    private static final String LOCATION_PROVIDER_HERE = "HERE";

    private String[] servicesProviders;

    /**
     * Copies the single name into every slot, so "Google" yields three "Google" entries.
     */
    public EfiLocationProvider(String all) {
        int total = EfiLocation.LOCATION_SERVICES.length;
        servicesProviders = new String[total];
        for (int i = 0; i < total; i++) {
            servicesProviders[i] = all;
        }
    }

    public EfiLocationProvider(String[] providers) {
        // Keeps a reference to the caller's array, whose length EfiLocation.init checks
        // beforehand.
        servicesProviders = providers;
    }

    public IEfiGeocoding resolveGeocoding(Context context) {
        String provider = servicesProviders[EfiLocation.EFI_LOCATION_GEOCODING];
        // Names are matched case-sensitively, so a name matching neither constant returns null,
        // and a null name throws NullPointerException.
        switch (provider) {
            case LOCATION_PROVIDER_HERE:
                return new EfiGeocodingHere(context);
            case LOCATION_PROVIDER_GOOGLE:
                return new EfiGeocodingGoogle(context);
            default:
                return null;
        }
    }

}
