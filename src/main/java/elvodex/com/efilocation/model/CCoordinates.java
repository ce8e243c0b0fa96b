/*
 * Mutable holder for a latitude and longitude pair, both nullable.
 */
package elvodex.com.efilocation.model;

public class CCoordinates
{
    public Double latitude;
    public Double longitude;

    public CCoordinates(){}
}
