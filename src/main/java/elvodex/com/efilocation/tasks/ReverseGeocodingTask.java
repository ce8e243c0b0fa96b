/*
 * Runs a subclass's reverse geocoding for one coordinate pair off the main thread. The native
 * results are then passed to the listener as CLocation objects on the UI thread.
 */
package elvodex.com.efilocation.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.IEfiLocationAdapter;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CLocation;

/**
 * Async task to process a reverse geocoding
 * @param <T> Native location object
 */

public abstract class ReverseGeocodingTask<T> extends AsyncTask<Double, Void, List<T>> {
    private IEfiLocationListener<List<CLocation>> listener;
    private IEfiLocationAdapter<T> adapter;

    public ReverseGeocodingTask(IEfiLocationListener<List<CLocation>> listener, IEfiLocationAdapter<T> adapter) {
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<T> doInBackground(Double... locations) {
        // The two arguments to execute are taken by position, latitude first and longitude second.
        // execute(48.85, 2.35) calls reverseGeocodingProcess(48.85, 2.35), and fewer than two
        // arguments throws ArrayIndexOutOfBoundsException.
        return this.reverseGeocodingProcess(locations[0],locations[1]);
    }

    @Override
    protected void onPostExecute(List<T> items) {
        // The list is created before the check, so a null or empty result skips the loop and is
        // sent on as an empty list.
        List<CLocation> locations = new ArrayList<CLocation>();

        if (!(items == null || items.size() <= 0)) {
            //Adapt to EfiLocation data
            for (T item : items) {
                // One CLocation is added per native item, in the order the subclass returned them.
                CLocation location = adapter.getLocation(item);
                locations.add(location);
            }
        }

        // onSuccess is the only callback, and it is reached even when nothing was found.
        this.listener.onSuccess(locations);
    }

    /**
     * Called on the background thread with the boxed values taken from execute. It may return null
     * or an empty list.
     */
    public abstract List<T> reverseGeocodingProcess(Double latitude,Double longitude);

}
