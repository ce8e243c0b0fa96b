/*
 * Holds one driver record stored in the local drivers table by id. id has no initializer, so it
 * starts at 0 like any int field, while the text fields start empty.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CDriver implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.drivers.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.drivers.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id;
    public String code = "";
    public String nick = "";
    public String pic = "";
    public String company = "";
}
