/*
 * Branch record stored in the local database's branch table. It is saved and deleted by its id
 * through the shared business object, so Global.business() must exist before either call.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class CSucursal
implements LocalDBObject
{
	@LocalDBTableField.PrimaryKey
	public int id;
	public int name;
	
	
	@Override
	public int getPrimaryKey()
	{
		return id;
	}

	@Override
	public boolean save()
		throws Exception
	{
		return Global.business().localDB.sucursales.save(this);
	}

	@Override
	public boolean delete()
		throws Exception
	{
		return Global.business().localDB.sucursales.delete(this.getPrimaryKey());
	}

}
