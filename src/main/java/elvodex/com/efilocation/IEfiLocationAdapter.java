/*
 * Converts a provider-specific result of type T into a CLocation.
 */
package elvodex.com.efilocation;

import elvodex.com.efilocation.model.CLocation;

public interface IEfiLocationAdapter<T> {

    public CLocation getLocation(T object);

}
