/*
 * Mutable location and address record with a nested region, subregion and country.
 */
package elvodex.com.efilocation.model;

public class CLocation
{
    public String type;
    public String name;
    public Double latitude;
    public Double longitude;
    public CCoordinates coordinates;
    public String address;
    public long number;
    public String city;
    public CRegion region;
    public CSubRegion subregion;
    public CCountry country;
    public String address_complement;

    public CLocation () {}

    @Override
    public String toString() {
        // Any exception here, such as one from a null subregion or country, falls back to Object's
        // default text.
        try {
            return address + ", " + number + ", " + subregion.name + ". " + country.name;
        } catch (Exception e) {
            return super.toString();
        }
    }
}
