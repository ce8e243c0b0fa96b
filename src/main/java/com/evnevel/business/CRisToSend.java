/*
 * Holds one pending item, stored in the local risToSend table under its id. It carries sender,
 * expedient, intervention, a JSON payload as text and an email.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CRisToSend implements LocalDBObject
{
    @Override
    public int getPrimaryKey()
    {
        return id;
    }

    @Override
    public boolean save() throws Exception
    {
        return Global.business().localDB.risToSend.save(this);
    }

    @Override
    public boolean delete() throws Exception
    {
        return Global.business().localDB.risToSend.delete(this.getPrimaryKey());
    }

    @LocalDBTableField.PrimaryKey
    public int id = 0;
    public String sender = "";
    public String expedient = "";
    public String intervention = "";
    /**
     * Kept as a raw string; nothing here parses or checks it.
     */
    public String json = "";
    public String email = "";

    public CRisToSend()
    {
        super();
    }

    public CRisToSend(int id, String sender, String expedient, String intervention, String json, String email)
    {
        this.id = id;
        this.sender = sender;
        this.expedient = expedient;
        this.intervention = intervention;
        this.json = json;
        this.email = email;
    }
}
