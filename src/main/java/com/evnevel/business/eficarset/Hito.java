/*
 * Maps one hitos entry: its name, a boxed id_historico, and the files under order_history_files,
 * read into imagenes.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Hito {
	@SuppressWarnings("unused")
	@SerializedName("name")
	public String name;
	@SerializedName("id_historico")
	public Integer id_historico;
	@SuppressWarnings("unused")
	@SerializedName("order_history_files")
	public List<OrderHistoryFile> imagenes = null;
}
