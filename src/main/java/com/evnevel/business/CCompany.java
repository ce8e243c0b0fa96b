/*
 * Holds one company record, saved in and removed from the local empresas table by id. All fields
 * are public and start as 0 or empty strings, so unset values read as empty rather than null.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CCompany implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return this.id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.empresas.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.empresas.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id = 0;
    public String name = "";
    public String code = "";
    public String cif = "";
    public String tlf = "";
    public String tlf2 = "";
    public String fax = "";
    public String email = "";
    public String address = "";
    public String town = "";
    public String city = "";
    public String legalName = "";
    public String logoTypeUrl = "";
}
