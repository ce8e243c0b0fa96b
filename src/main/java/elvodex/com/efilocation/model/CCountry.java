/*
 * Country with a name and a code, whose id stays 0 unless set.
 */
package elvodex.com.efilocation.model;

public class CCountry
{
    public int id;
    public String code;
    public String name;

    public CCountry(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
