/*
 * Value object for one location reading, filled in a single constructor call and exposed through
 * public fields.
 */
package com.evnevel.business.tecofisa;

/**
 * Modelo para envio de localizaciones
 *
 */
public class CTecofisaLocation {
	public double latitude;
	public double longitude;
	public double speed;
	public double bearing;
    /**
     * The time stays an unparsed string, and its format depends on whoever builds the object.
     */
    public String dateTime;

	public CTecofisaLocation(double latitude, double longitude, double speed, double bearing, String dateTime) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.bearing = bearing;
		this.dateTime = dateTime;
	}
}
