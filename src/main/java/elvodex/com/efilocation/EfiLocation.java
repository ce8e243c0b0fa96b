/*
 * Holds one shared set of location services, chosen by provider name. The init methods build that
 * instance through EfiLocationProvider, which turns the provider set for the geocoding slot into a
 * concrete geocoding service. geocoding() then returns that service, and falls back to a stub when
 * init has not run. test runs a reverse-geocoding lookup and shows the first result in a toast.
 */
package elvodex.com.efilocation;

import android.content.Context;
import android.widget.Toast;

import java.util.List;

import elvodex.com.efilocation.model.CLocation;
import elvodex.com.efilocation.services.IEfiGeocoding;
import elvodex.com.efilocation.services.IEfiMaps;
import elvodex.com.efilocation.services.stub.StubGeocoding;

public class EfiLocation {

    /**
     * These values index the per-service provider array, and LOCATION_SERVICES lists them in that
     * order, so its length, three, is the number of provider names init expects.
     */
    protected static final int EFI_LOCATION_GEOCODING = 0;
    protected static final int EFI_LOCATION_MAPS = 1;
    protected static final int EFI_LOCATION_ROUTING = 2;

    public  static final int[] LOCATION_SERVICES = new int[]{
        EFI_LOCATION_GEOCODING,
        EFI_LOCATION_MAPS,
        EFI_LOCATION_ROUTING,
    };

    private static EfiLocation instance;

    private IEfiGeocoding geocoding;
    private IEfiMaps maps;
    private EfiLocationProvider provider;

    /**
     * Uses the one provider name for every service.
     */
    public static void init(Context context, String all) {
        instance = new EfiLocation(context, all);
    }

    public static void init(Context context, String[] providers) throws Exception {
        // Rejects null, and rejects any array whose length differs from the service count, for
        // example two names for three services.
        if ((providers == null) || (providers.length != LOCATION_SERVICES.length)) {
            throw (new Exception("Debe indicar un proveedor para cada servicio de localización (Geocoding, Maps y Routing)"));
        }
        instance = new EfiLocation(context, providers);
    }

    /**
     * Only reached from geocoding() when init was never called, so callers get the stub service
     * instead of failing on a missing instance.
     */
    private EfiLocation() {
        geocoding = new StubGeocoding();
    }

    private EfiLocation(Context context, String all) {
        provider = new EfiLocationProvider(all);
        // Receives null here when the name matches no known geocoding provider.
        geocoding = provider.resolveGeocoding(context);
    }

    private EfiLocation(Context context, String[] providers) {
        provider = new EfiLocationProvider(providers);
        geocoding = provider.resolveGeocoding(context);
    }

    public static IEfiGeocoding geocoding() {
        // A later init call replaces this lazily created instance.
        if (instance == null) {
            instance = new EfiLocation();
        }
        return instance.geocoding;
    }

    public static IEfiMaps maps() {
        return instance.maps;
    }

    public static void test(final Context context) {

        double latitud = 36.666;
        double longitud = -4.555;

        IEfiLocationListener<List<CLocation>> listener =
                new IEfiLocationListener<List<CLocation>>()
                {
                    @Override
                    public void onSuccess(List<CLocation> response) {
                        // Uses only the first match, and a null or empty list shows no toast.
                        CLocation data = (response != null) && (response.size() > 0) ? response.get(0) : null;
                        if (data != null) {
                            Toast.makeText(context, "Tessst " + data.address + ", " + data.city, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(EfiLocationException error) {
                        Toast.makeText(context, "ERRRRR geo ", Toast.LENGTH_LONG).show();
                    }
                };

        geocoding().getLocation(latitud, longitud, listener);
    }

}
