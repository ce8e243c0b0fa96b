package elvodex.com.efilocation.services;

/**
 * Maps service of a location provider.
 */
public interface IEfiMaps {

}
