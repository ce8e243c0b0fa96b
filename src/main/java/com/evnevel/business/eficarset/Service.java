/*
 * Gson fills name from the "name" key; getName returns it as is, and it is null when the key is
 * missing.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.SerializedName;

/**
 * One item of a Carset order's "services" list, e.g. {"name":"ACTA_RECOGIDA"}.
 */
public class Service {
	@SerializedName("name")
	public String name;

	public String getName() {
		return name;
	}
}
