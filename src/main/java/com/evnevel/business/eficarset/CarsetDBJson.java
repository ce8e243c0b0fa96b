/*
 * Keeps a CarsetService as one local row: its JSON text, keyed by the service's id, saved to and
 * deleted from the carsetJson table.
 */
package com.evnevel.business.eficarset;

import com.evnevel.Global;
import com.evnevel.business.LocalDBObject;
import com.evnevel.data.LocalDBTableField;
import com.evnevel.utils.common.Json;

public class CarsetDBJson implements LocalDBObject {
	@LocalDBTableField.PrimaryKey
	public int id;
	public String json;

	public CarsetDBJson() {
	}

	@SuppressWarnings("unused")
	public CarsetDBJson(CarsetService service) {
		// service.id is a boxed Integer, so a service without an id throws NullPointerException
		// when it is unboxed here.
		this.id = service.id;
		this.json = Json.serialize(service);
	}

	@Override
	public int getPrimaryKey() {
		return id;
	}

	@Override
	public boolean save() throws Exception {
		return Global.business().localDB.carsetJson.save(this);
	}

	@Override
	public boolean delete() throws Exception {
		return Global.business().localDB.carsetJson.delete(id);
	}
}
