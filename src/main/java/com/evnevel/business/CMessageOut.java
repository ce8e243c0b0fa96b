/*
 * Holds one outgoing message, kept in the local mensajesPendientes table under its id until
 * deleted. It has the same id, date and text fields as CMessageIn but no confirmed flag.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CMessageOut implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.mensajesPendientes.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.mensajesPendientes.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id = 0;
    public String dateTimeMessage = "";
    public String text = "";

    public CMessageOut()
    {
        super();
    }

    public CMessageOut(int id, String dateTimeMessage, String text)
    {
        this.id = id;
        this.dateTimeMessage = dateTimeMessage;
        this.text = text;
    }
}
