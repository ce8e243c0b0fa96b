/*
 * Plain holder of a driver's name, nif, email and telephone strings.
 */
package com.evnevel.business.eficarset.actas_renting;

public class LeaseplanCurrentDriver {
	public String name;
	public String nif;
	public String email;
	public String telephone;
}
