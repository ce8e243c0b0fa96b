/*
 * A queued picture to send, linked to a service by idService.
 */
package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.data.LocalDBTableField;

public class PictureToSend 
	implements LocalDBObject
{
	@LocalDBTableField.PrimaryKey
	public int id;
	public int idService;
	public String path;
	
	public PictureToSend() {	}
	
	public PictureToSend(int pi_idService, String pi_path)
	{
		this.idService = pi_idService;
		this.path = pi_path;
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
		return Global.business().localDB.picturesToSend.save(this);
	}

	@Override
	public boolean delete()
		throws Exception
	{
		// Deletion matches the path column rather than the id, so an object built with the
		// two-argument constructor, whose id is still 0, can still remove its row.
		return Global.business().localDB.picturesToSend.delete("path", path);
	}
}
