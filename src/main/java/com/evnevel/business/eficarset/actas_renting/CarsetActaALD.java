/*
 * Plain holder of two public string fields, cif_nif and arrendatario, with no logic.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaALD {
	public String cif_nif;
	public String arrendatario;
}
