/*
 * Send outcome of a frame: Sent when the web-service call returned, NoSent when it threw.
 */
package com.evnevel.comunication;

public enum FrameStatus{
	Sent,
	NoSent
}
