/*
 * JSON wrapper for the hitos list, which stays null when the key is missing.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Historico {

	@Expose
	@SerializedName("hitos")
	public List<Hito> hitos = null;

}
