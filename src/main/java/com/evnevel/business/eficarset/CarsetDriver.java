/*
 * Plain holder for a driver's identity and contact text fields.
 */
package com.evnevel.business.eficarset;

public class CarsetDriver {
	public String drive_license_number;
	public String email;
	public String nif;
	public String surname;
}
