/*
 * Holds one device position report in public fields set by the constructor, which Send pushes to
 * Global.ws().sendPosition. Success records Sent; any exception records NoSent and is kept, and
 * response is returned unchanged from before.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FramePosition extends Frame{
	public String position = "";
	public String speed = "";
	public String course = "";
	public int cradle = 0;
	public int off = 0;
	public String ip = "";
	public String version = "";
	public String trackframes = "";
	
	public FramePosition(String idDevice, String position, String speed, String course, 
			int cradle, int off, String ip, String version, String trackframes){
		setIdDevice(idDevice);
		this.position = position;
		this.speed = speed;
		this.course = course;
		this.cradle = cradle;
		this.off = off;
		this.ip = ip;
		this.version = version;
		this.trackframes = trackframes;
	}
	
	@Override
	public String Send(){
		try {
			// The service takes cradle and off ahead of position, so this argument order differs
			// from the constructor's.
			response = Global.ws().sendPosition(idDevice, cradle, off, position, speed, course, ip, version, trackframes);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
}
