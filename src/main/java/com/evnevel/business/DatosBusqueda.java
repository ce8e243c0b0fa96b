/*
 * Plain public fields, so an instance can be written to JSON and read back unchanged.
 */
package com.evnevel.business;

/**
 * One address found by the address search, passed between screens as JSON (Gson). direccion is
 * "address, city, subregion, country"; latitud and longitud are decimal text.
 */
public class DatosBusqueda
{
	public String direccion;
	public String latitud;
	public String longitud;

	/**
	 * The empty constructor lets the JSON reader create an instance before it fills the fields.
	 */
	public DatosBusqueda() {	}

	public DatosBusqueda(String direccion, String latitud, String longitud)
	{
		this.direccion = direccion;
		this.latitud = latitud;
		this.longitud = longitud;
	}
}
