/*
 * Describes one picture waiting in the pendientCarsetPictures local table: its file path plus the
 * service id, idHistorico and hitoStatus it belongs to. save and delete act on that table by id.
 */
package com.evnevel.business.eficarset;

import com.evnevel.Global;
import com.evnevel.business.LocalDBObject;
import com.evnevel.data.LocalDBTableField;

public class CarsetPicture implements LocalDBObject{
	@LocalDBTableField.PrimaryKey
	public int id;
	public int idService;
	public int idHistorico;
	public String hitoStatus;
	public String path;

	public CarsetPicture() { }

	public CarsetPicture(int id, int idService, int idHistorico, String hitoStatus, String path) {
		this.id = id;
		this.idService = idService;
		this.idHistorico = idHistorico;
		this.hitoStatus = hitoStatus;
		this.path = path;
	}

	@Override
	public int getPrimaryKey() {
		return id;
	}

	@Override
	public boolean save() throws Exception {
		return Global.business().localDB.pendientCarsetPictures.save(this);
	}

	@Override
	public boolean delete() throws Exception {
		// Deletion uses only id, so the other fields need not match the stored row.
		return Global.business().localDB.pendientCarsetPictures.delete(id);
	}

}
