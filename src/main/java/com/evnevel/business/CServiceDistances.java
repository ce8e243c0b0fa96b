/*
 * Distance and duration figures as text, informed versus real, from base to origin and in total.
 * All six start null.
 */
package com.evnevel.business;

public class CServiceDistances
{
	public String distanceBaseOriginInformed;
	public String durationBaseOriginInformed;
	public String distanceBaseOriginReal;
	public String durationBaseOriginReal;
	public String distanceTotalInformed;
	public String distanceTotalReal;
}
