/*
 * Plain holder for one described value and its units, tied to a service.
 */
package com.evnevel.business;

public class CPID
{
    public int idService = 0;
    public String description = "";
    public String value = "";
    public String units = "";
}
