/*
 * One incidence record with id, type and description; id defaults to 0.
 */
package com.evnevel.business.eficarset;

public class SuborderIncidence {

	public String description;
	public int id;
	public String type;
}
