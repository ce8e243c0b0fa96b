/*
 * Implements the geocoding service on android.location.Geocoder. Each request builds a background
 * task with its own Geocoder. The task runs the lookup and records any failure in its failed flag.
 * In onPostExecute it either answers the listener itself or hands the addresses to its superclass
 * with the shared AddressAdapter, which turns each Address into a CLocation. getCoordinates is
 * built on searchLocation and keeps only the coordinates of the first result.
 */
package elvodex.com.efilocation.providers.google.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.EfiLocationException;
import elvodex.com.efilocation.IEfiLocationAdapter;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CCoordinates;
import elvodex.com.efilocation.model.CCountry;
import elvodex.com.efilocation.model.CLocation;
import elvodex.com.efilocation.model.CRegion;
import elvodex.com.efilocation.model.CSubRegion;
import elvodex.com.efilocation.services.IEfiGeocoding;
import elvodex.com.efilocation.tasks.GeocodingTask;
import elvodex.com.efilocation.tasks.ReverseGeocodingTask;

/**
 * Geocoding through the platform's android.location.Geocoder, in background tasks. Every request
 * answers once on the UI thread: onSuccess with the results (an empty list when there are none),
 * or onError when the Geocoder fails. getCoordinates answers onError when nothing is found.
 */
public class EfiGeocodingGoogle implements IEfiGeocoding {

    /**
     * This is the upper bound on results for both searches and reverse lookups.
     */
    private static final int MAX_RESULTS = 5;

    private Context context;
    /**
     * The adapter holds no state, so one instance serves every task.
     */
    private IEfiLocationAdapter<Address> adapter = new AddressAdapter();

    public EfiGeocodingGoogle(Context context) {
        this.context = context;
    }

    @Override
    public void getCoordinates(String address, final IEfiLocationListener<CCoordinates> listener) {
        // The first result's coordinates.
        searchLocation(address, new IEfiLocationListener<List<CLocation>>() {
            @Override
            public void onSuccess(List<CLocation> locations) {
                if (locations.isEmpty()) {
                    // Unlike searchLocation, finding nothing is an error here, because there are
                    // no coordinates to give.
                    listener.onError(new EfiLocationException());
                } else {
                    listener.onSuccess(locations.get(0).coordinates);
                }
            }

            @Override
            public void onError(EfiLocationException exception) {
                listener.onError(exception);
            }
        });
    }

    @Override
    public void getLocation(double latitude, double longitude, IEfiLocationListener<List<CLocation>> listener) {
        // Each request gets a new task, with its own Geocoder and failed flag.
        new AddressReverseGeocodingTask(context, listener, adapter).execute(latitude, longitude);
    }

    @Override
    public void searchLocation(String query, IEfiLocationListener<List<CLocation>> listener) {
        new AddressGeocodingTask(context, listener, adapter).execute(query);
    }

    /**
     * Address to CLocation: thoroughfare, its number (0 when none or not a plain number),
     * locality, admin area, subadmin area and country.
     */
    private static class AddressAdapter implements IEfiLocationAdapter<Address> {
        @Override
        public CLocation getLocation(Address object) {
            CLocation location = new CLocation();
            // Address getters give null for fields the Geocoder did not fill, so any of these
            // strings may be null.
            location.address = object.getThoroughfare();
            try {
                // Long.parseLong also throws NumberFormatException on null, so a missing number
                // gives 0, as do "12A" and "12-14".
                location.number = Long.parseLong(object.getSubThoroughfare());
            } catch (NumberFormatException e) {
                location.number = 0;
            }
            location.city = object.getLocality();
            location.region = new CRegion(object.getAdminArea());
            // The subregion is linked to the region made on the line above.
            location.subregion = new CSubRegion(object.getSubAdminArea(), location.region);
            location.country = new CCountry(object.getCountryName(), object.getCountryCode());
            location.latitude = object.getLatitude();
            location.longitude = object.getLongitude();
            // This holds a copy of the same latitude and longitude, and getCoordinates answers
            // with this object.
            location.coordinates = new CCoordinates();
            location.coordinates.latitude = location.latitude;
            location.coordinates.longitude = location.longitude;
            return location;
        }
    }

    private static class AddressGeocodingTask extends GeocodingTask<Address> {
        private Geocoder geocoder;
        private IEfiLocationListener<List<CLocation>> listener;
        /**
         * This is set in geocodingProcess and read in onPostExecute, and it tells a thrown
         * exception apart from a null list.
         */
        private boolean failed = false;

        AddressGeocodingTask(Context context, IEfiLocationListener<List<CLocation>> listener, IEfiLocationAdapter<Address> adapter) {
            super(listener, adapter);
            this.geocoder = new Geocoder(context);
            // The listener is kept here as well, because onPostExecute answers it directly in two
            // of its three cases.
            this.listener = listener;
        }

        @Override
        public List<Address> geocodingProcess(String location) {
            try {
                // This call can throw, for example IOException when the service cannot be reached
                // or IllegalArgumentException for a null name, and any exception marks the search
                // as failed.
                return geocoder.getFromLocationName(location, MAX_RESULTS);
            } catch (Exception e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Address> items) {
            // A failed search answers onError; an empty one answers onSuccess with an empty list.
            if (failed) {
                listener.onError(new EfiLocationException());
            } else if (items == null || items.isEmpty()) {
                listener.onSuccess(new ArrayList<CLocation>());
            } else {
                // Only a non-empty list reaches GeocodingTask's own handling, with the listener
                // and adapter given to it.
                super.onPostExecute(items);
            }
        }
    }

    private static class AddressReverseGeocodingTask extends ReverseGeocodingTask<Address> {
        private Geocoder geocoder;
        private IEfiLocationListener<List<CLocation>> listener;
        private boolean failed = false;

        AddressReverseGeocodingTask(Context context, IEfiLocationListener<List<CLocation>> listener, IEfiLocationAdapter<Address> adapter) {
            super(listener, adapter);
            this.geocoder = new Geocoder(context);
            this.listener = listener;
        }

        @Override
        public List<Address> reverseGeocodingProcess(Double latitude, Double longitude) {
            try {
                // A latitude outside -90..90 or a longitude outside -180..180 throws
                // IllegalArgumentException, which is answered as onError.
                return geocoder.getFromLocation(latitude, longitude, MAX_RESULTS);
            } catch (Exception e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Address> items) {
            if (failed) {
                listener.onError(new EfiLocationException());
            } else {
                // Unlike in the search task, a null or empty list goes to ReverseGeocodingTask
                // unchanged.
                super.onPostExecute(items);
            }
        }
    }
}
