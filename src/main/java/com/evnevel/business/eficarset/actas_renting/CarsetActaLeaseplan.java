/*
 * Plain holder of twenty-one Boolean checklist flags, with no methods or checks.
 */
package com.evnevel.business.eficarset.actas_renting;

public class CarsetActaLeaseplan {
	/**
	 * Each flag is a Boolean wrapper, so it reads as null rather than false until set; testing
	 * with Boolean.TRUE.equals avoids unboxing a null.
	 */
	public Boolean insurance_certificate;
	public Boolean car_carpet;
	public Boolean security_jacket;
	public Boolean gloves;
	public Boolean ice_remover;
	public Boolean vehicle_information;
	public Boolean traffic_permit;
	public Boolean insurance_conditions;
	public Boolean road_asistance_conditions;
	public Boolean maintenance_book;
	public Boolean transport_card;
	public Boolean travel_card;
	public Boolean techinical_file;
	public Boolean second_keys;
	public Boolean radio_manual;
	public Boolean entertaiment_manual;
	public Boolean agency_form;
	public Boolean leasplan_manual;
	public Boolean accident_form;
	public Boolean authorization_note;
	public Boolean two_triangles;
}
