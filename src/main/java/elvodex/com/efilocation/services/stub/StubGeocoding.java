/*
 * Answers every geocoding request at once on the calling thread without looking anything up, then
 * logs a warning that EfiLocation must be initialized with a location provider. getCoordinates
 * gives coordinates of 0, 0, and the two lookups give empty lists.
 */
package elvodex.com.efilocation.services.stub;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CCoordinates;
import elvodex.com.efilocation.model.CLocation;
import elvodex.com.efilocation.services.IEfiGeocoding;

public class StubGeocoding implements IEfiGeocoding {

    @Override
    public void getCoordinates(String address, IEfiLocationListener<CCoordinates> listener) {
        // The coordinates object is filled with 0, 0 rather than left null, so a listener reading
        // latitude or longitude always gets numbers.
        CCoordinates coordinates=new CCoordinates();
        coordinates.latitude=0d;
        coordinates.longitude=0d;

        // The listener is called before the warning is logged, and onSuccess is its only callback,
        // so it is never told of a failure.
        listener.onSuccess(coordinates);

        this.showWarning();
    }

    @Override
    public void getLocation(double latitude, double longitude, IEfiLocationListener<List<CLocation>> listener) {
        listener.onSuccess(new ArrayList<CLocation>());

        this.showWarning();
    }

    @Override
    public void searchLocation(String query, IEfiLocationListener<List<CLocation>> listener) {
        // An empty list means the listener sees no matches rather than a null result.
        listener.onSuccess(new ArrayList<CLocation>());

        this.showWarning();
    }

    private void showWarning(){
        Log.w("EfiLocation(geoc) stub", "EfiLocation must be initialized correctly with a location provider");
    }
}
