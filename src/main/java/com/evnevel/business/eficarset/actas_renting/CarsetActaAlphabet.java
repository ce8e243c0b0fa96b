/*
 * Plain data holder that mixes string details with Boolean checklist flags, with no methods or
 * validation.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaAlphabet {
	public String client_name;
	public String bastidor;
	public String color_coche;
	/**
	 * The flags are Boolean wrappers, not boolean, so each one is null until set, and unboxing a
	 * null flag throws NullPointerException.
	 */
	public Boolean techinical_file;
	public Boolean security_information;
	public Boolean maintenance_book;
	public Boolean second_keys;
	public Boolean insurance;
	public Boolean alfombrillas;
	public Boolean driver_security;
	public Boolean bolsa_alphabet;
	public Boolean portapapeles;
	public Boolean driver_guide;
	public Boolean accidents;
	public Boolean vehicle_instructions;
	public Boolean keys;
	public String vehiculo_a_devolver;
	public String accesorios_vehiculo_a_devolver;
	public String arrendatario_empresa_usuario;
	public String codigo_postal_empresa_usuario;
	public String poblacion_empresa_usuario;
	public String direccion_empresa_usuario;
	public String nifcif_empresa_usuario;
}
