/*
 * One point of a stroke: an event name plus its x and y coordinates.
 */
package com.evnevel.business.eficarset;

public class SketchCanvasJSEvent {
	public String event;
	public float x;
	public float y;
}
