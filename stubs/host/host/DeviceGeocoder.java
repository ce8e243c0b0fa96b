// Part of the Android device stand-in: the device's geocoding service behind android.location.Geocoder.
// Robolectric's own Geocoder shadow keeps its answer on each Geocoder object and does not answer a
// search by name, while the app makes a new Geocoder for every lookup. This one knows the addresses
// the test or the start gives it (setAddresses) and, like the device's service, answers a lookup by
// position with the nearest of them and a search by name with those holding every word searched for.
package host;

import android.location.Address;
import android.location.Geocoder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final List<Address> known = new ArrayList<>();

    /** The addresses the device's geocoding service knows (it knows none until told). */
    public static void setAddresses(Address... addresses) {
        synchronized (known) {
            known.clear();
            known.addAll(Arrays.asList(addresses));
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = known();
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : known()) {
            String text = plain(a.getThoroughfare() + " " + a.getSubThoroughfare() + " " + a.getLocality() + " "
                    + a.getSubAdminArea() + " " + a.getAdminArea() + " " + a.getCountryName());
            boolean all = true;
            for (String word : plain(locationName).split("[\\s,]+"))
                all &= text.contains(word);
            if (all && found.size() < maxResults)
                found.add(a);
        }
        return found;
    }

    private static List<Address> known() {
        synchronized (known) {
            return new ArrayList<>(known);
        }
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
