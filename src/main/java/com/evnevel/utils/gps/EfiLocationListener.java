/*
 * Empty class; inside Gps, its own nested EfiLocationListener shadows this name.
 */
package com.evnevel.utils.gps;

public class EfiLocationListener {

}
