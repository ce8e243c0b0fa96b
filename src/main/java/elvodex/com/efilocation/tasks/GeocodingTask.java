/*
 * Runs a subclass's forward geocoding of one query string on a background thread and hands the
 * result to a listener. geocodingProcess returns native items of type T. onPostExecute then runs
 * on the UI thread, turns each item into a CLocation through the adapter and calls onSuccess. It
 * is the only callback.
 */
package elvodex.com.efilocation.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.IEfiLocationAdapter;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CLocation;

public abstract class GeocodingTask<T> extends AsyncTask<String,Void,List<T>> {
    private IEfiLocationListener<List<CLocation>> listener;
    private IEfiLocationAdapter<T> adapter;

    public GeocodingTask(IEfiLocationListener<List<CLocation>> listener,IEfiLocationAdapter<T> adapter){
        this.listener=listener;
        this.adapter=adapter;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<T> doInBackground(String... params) {
        // Only the first string given to execute is used, and calling execute with no arguments
        // throws ArrayIndexOutOfBoundsException here.
        return this.geocodingProcess(params[0]);
    }

    @Override
    protected void onPostExecute(List<T> items) {

        // A null result and an empty one both become an empty list, so the listener never receives
        // null.
        if(items==null || items.size()<=0){
            this.listener.onSuccess(new ArrayList<CLocation>());
            return;
        }
        //Adapt to EfiLocation data
        List<CLocation> locations=new ArrayList<CLocation>();
        // The order is kept and each item gives one CLocation, so three native items become a list
        // of three.
        for(T item:items){
            CLocation location=adapter.getLocation(item);
            locations.add(location);
        }
        this.listener.onSuccess(locations);
    }

    /**
     * Runs off the main thread. A null result is accepted and reported as no matches.
     */
    public abstract List<T> geocodingProcess(String location);

}
