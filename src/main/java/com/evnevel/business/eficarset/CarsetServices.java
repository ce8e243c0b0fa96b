/*
 * Wraps a list of changed services together with the fecha_ultima_actualizacion string; cambios
 * stays null when absent.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CarsetServices {
	@Expose
	@SerializedName("fecha_ultima_actualizacion")
	public String fechaUltimaActualizacion;
	@Expose
	@SerializedName("cambios")
	public List<CarsetService> cambios = null;
}
