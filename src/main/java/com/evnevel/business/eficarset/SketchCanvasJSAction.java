/*
 * One drawn stroke: its tool, colour, size and the point events in order.
 */
package com.evnevel.business.eficarset;

public class SketchCanvasJSAction {
	public String color;
	public SketchCanvasJSEvent[] events;
	public int size;
	public String tool;
}
