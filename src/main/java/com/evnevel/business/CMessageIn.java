/*
 * Holds one incoming message, kept in the local mensajesEntrantes table under its id.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CMessageIn implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.mensajesEntrantes.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.mensajesEntrantes.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id = 0;
    public String dateTimeMessage = "";
    public String text = "";
    /**
     * Starts at 0, and neither constructor sets it, so a message built from id, date and text
     * starts unconfirmed.
     */
    public int confirmed = 0;

    public CMessageIn()
    {
        super();
    }

    public CMessageIn(int id, String dateTimeMessage, String text)
    {
        this.id = id;
        this.dateTimeMessage = dateTimeMessage;
        this.text = text;
    }
}
