/*
 * Holds one tracking point as the text values that TrackingManager writes into its JSON; direction
 * and speed must parse as floats.
 */
package com.evnevel.utils.gps;

public class TrackingData {
    public String dateTime;
    public String latitude;
    public String longitude;
    public String speed;
    public String direction;
    public int tripBegin;
    public String distance;
    public String speedAverage;

    public TrackingData(String dateTime, String latitude, String longitude, String speed, String direction, int tripBegin, String distance, String speedAverage) {
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.direction = direction;
        this.tripBegin = tripBegin;
        this.distance = distance;
        this.speedAverage = speedAverage;
    }

}
