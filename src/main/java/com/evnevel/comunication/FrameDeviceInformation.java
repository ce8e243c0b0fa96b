/*
 * Frame that reports the device's operating system version and model to the web service, storing
 * the reply and the outcome in the inherited fields.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameDeviceInformation extends Frame{

	private String so_version = "";
	private String model = "";

	public FrameDeviceInformation(String idDevice, String soVersion, String model)
	{
	    super();
		this.setIdDevice(idDevice);
		this.setSOVersion(soVersion);
		this.setModel(model);
	}

	public String getSOVersion() {
		return so_version;
	}

	public void setSOVersion(String soVersion) {
		this.so_version= soVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model= model;
	}

	/**
	 * Exceptions from the call are caught, so Send returns normally, and a failure shows only as
	 * NoSent status plus a saved exception.
	 */
	public String Send(){
		try{
		response = Global.ws().sendDeviceInformation(this.idDevice,this.so_version,this.model);
		this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{

			return response;
		}
	}

}
