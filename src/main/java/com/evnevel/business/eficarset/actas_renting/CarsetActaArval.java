/*
 * Plain holder of eight Boolean checklist flags; as wrapper objects, each one stays null until
 * assigned.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaArval {
	public Boolean file_porter;
	public Boolean two_triangles;
	public Boolean lights_auxiliary;
	public Boolean insurance;
	public Boolean techinical_file;
	public Boolean security_jacket;
	public Boolean maintenance_book;
	public Boolean keys;
}
