package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

/**
 * Tow truck row persisted in the local gruas table, keyed by id.
 */
public class CTowTruck 
	implements LocalDBObject
{
	@LocalDBTableField.PrimaryKey
	public int id;
	
	public int number = 0;
	public String plate  = "";
	public String idDevice  = "";
	public String status  = "";
	public String nick = "";
	/**
	 * Comprueba si la grua tiene asignado un chofer
	 * @return true si la grua tiene asignado un chofer
	 */
	public boolean isBusy()
	{
		// A nick that is only whitespace counts as no driver assigned.
		return nick != null && !nick.trim().isEmpty();
	}
	
	@Override 
	public int getPrimaryKey() 
	{
		return id;
	}

	@Override
	public boolean save()
		throws Exception
	{
		return Global.business().localDB.gruas.save(this);
	}

	@Override
	public boolean delete()
		throws Exception
	{
		return Global.business().localDB.gruas.delete(this.getPrimaryKey());
	}
}
