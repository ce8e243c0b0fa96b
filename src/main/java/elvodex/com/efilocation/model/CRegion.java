/*
 * Named region, whose id stays 0 unless assigned.
 */
package elvodex.com.efilocation.model;

public class CRegion
{
    public int id;
    public String name;

    public CRegion(String name) {
        this.name = name;
    }
}
