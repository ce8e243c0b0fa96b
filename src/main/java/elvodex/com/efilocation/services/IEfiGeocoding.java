/*
 * Declares the three geocoding requests that a provider answers asynchronously through a listener.
 */
package elvodex.com.efilocation.services;

import java.util.List;

import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CCoordinates;
import elvodex.com.efilocation.model.CLocation;

/**
 * Geocoding service of a location provider. Each request answers once, through onSuccess or
 * onError of its listener.
 */
public interface IEfiGeocoding {

    public void getCoordinates(String address, IEfiLocationListener<CCoordinates> listener);
    /**
     * This is the reverse lookup, which gives the places at a pair of coordinates.
     */
    public void getLocation(double latitude, double longitude, IEfiLocationListener<List<CLocation>> listener);
    /**
     * This is the forward search, which gives the places that match free text, while
     * getCoordinates gives only coordinates for an address.
     */
    public void searchLocation(String query, IEfiLocationListener<List<CLocation>> listener);

}
