/*
 * Plain record of one test reading: id, time, state, km, tow truck and coordinates.
 */
package com.evnevel.business;

import com.evnevel.utils.gps.CoordPoint;

public class TestObject {
	public int id;
	public String datetime;
	public String state;
	public String km;
	public String towtruck;
	public CoordPoint coords;
}
