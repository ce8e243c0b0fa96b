/*
 * Plain holder of six public string fields, the empresa_usuario details plus bastidor, with no
 * logic.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaSabadell {
	public String nifcif_empresa_usuario;
	public String arrendatario_empresa_usuario;
	public String codigo_postal_empresa_usuario;
	public String poblacion_empresa_usuario;
	public String direccion_empresa_usuario;
	public String bastidor;
}
