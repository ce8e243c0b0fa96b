/*
 * Named subregion linked to its parent region, where the constructor's state argument becomes its
 * name.
 */
package elvodex.com.efilocation.model;

public class CSubRegion
{
    public int id;
    public String name;
    public CRegion region;

    public CSubRegion(String state, CRegion region) {
        this.name = state;
        this.region = region;
    }
}
