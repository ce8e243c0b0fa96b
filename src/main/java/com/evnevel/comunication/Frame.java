/*
 * Base for outgoing request frames. Each subclass overrides Send to make its call and records the
 * outcome in the shared status, response and exception fields. A frame starts as NoSent with an
 * empty response and no exception.
 */
package com.evnevel.comunication;

import android.content.Context;

public abstract  class Frame {

	protected FrameStatus status = FrameStatus.NoSent;
	protected String response = "";
	protected Exception ex = null;
	protected Context context = null;
	protected int idService = 0;
	protected String idDevice = "";
	protected long time = 0;

	/**
	 * Returns this class's idService; subclasses that declare their own idService field shadow it
	 * and override this getter.
	 */
	public int getIdService() {
		return this.idService;
	}
	
	public void setFrameStatus(FrameStatus frameStatus){
		this.status= frameStatus;
	}
	
	public FrameStatus getFrameStatus(){
		return this.status;
	}
	
	public String getResponse(){
		return this.response;
	}
	
	public void setResponse(String response){
		this.response= response;
	}
	
	public Exception getError(){
		return this.ex;
	}
	
	public void setException(Exception ex){
		this.ex= ex;
	}	
	
	public String getIdDevice(){
		return this.idDevice;
	}
	
	public void setIdDevice(String idDevice){
		this.idDevice= idDevice;
	}

	public long getTime() { return this.time; }

	public void setTime(long time) { this.time = time; }

	/**
	 * The default makes no call and returns an empty string; subclasses override it to do the real
	 * request.
	 */
	public String Send(){
		return "";
	}
	
}
