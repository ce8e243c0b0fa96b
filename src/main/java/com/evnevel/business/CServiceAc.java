/*
 * Plain holder for a summary of one service: vehicle, contact, company and status text. Strings
 * start empty and ints at 0, so unset fields are never null.
 */
package com.evnevel.business;

public class CServiceAc
{
	public int id						= 0;
	public String number 				= "";
	public String incidentCity 			= "";
	public String vehicleBrand 			= "";
	public String vehicleModel 			= "";
	public String vehicleColor 			= "";
	public String vehiclePlate  		= "";
	public String contactTelephone 		= "";
	public String contactName      		= "";
	public int gCode 					= 0;
	public String operate				= "";
	public String status				= "";
	public String company				= "";
	
}
