/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.evnevel.utils.gps;

public class EfiLocationManager {

}
