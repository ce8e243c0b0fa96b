/*
 * Plain holder for one error code and its description, tied to a service.
 */
package com.evnevel.business;

public class COBDError
{
    public int idService = 0;
    public String code = "";
    public String description = "";
    public boolean fixed = false;
    public boolean afterErase = false;
}
