/*
 * Plain holder of seven Boolean checklist flags, each null until assigned, with no logic.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaAthlon {
	public Boolean pre_crontract_car;
	public Boolean vehicle_instructions;
	public Boolean two_triangles;
	public Boolean maintenance_warranty;
	public Boolean full_deposit;
	public Boolean lights;
	public Boolean keys;
}
