/*
 * Frame that sends an automatic service acceptance with a delay in minutes and a reason. It
 * chooses between two web service calls by whether a base id is given.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameAcceptAutoService extends Frame
{
	/**
	 * Shadows Frame's idService; the getter and setter below use this copy.
	 */
	private int idService = 0;	
	private int minutes = 0;
	private String delaymotive = "";
	private int idBase = 0;
	
	public FrameAcceptAutoService(String idDevice, int idService, int minutos, String delayMotive, int idBase) {
		super();
		this.setIdDevice(idDevice);
		this.setIdService(idService);
		this.setMinutes(minutos);
		this.setDelayMotive(delayMotive);
		this.setIdBase(idBase);
	}

	public int getIdService() {
		return idService;
	}

	public void setIdService(int id) {
		this.idService = id;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int arg) {
		this.minutes = arg;
	}

	public String getDelayMotive() {
		return delaymotive;
	}

	public void setDelayMotive(String arg) {
		this.delaymotive = arg;
	}

	public int getIdBase() {
		return idBase;
	}

	public void setIdBase(int idBase) {
		this.idBase = idBase;
	}
	
	public String Send(){
		try{
			// Only a positive idBase is sent. Zero or a negative value uses the call without it,
			// so idBase 5 sends 5 while -1 sends no base.
			if (idBase > 0)
				response = Global.ws().acceptServiceAuto(this.idDevice, this.idService, this.minutes, this.delaymotive, this.idBase);	
			else
				response = Global.ws().acceptServiceAuto(this.idDevice, this.idService, this.minutes, this.delaymotive);
			this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{
			
			// Returned from finally, so callers get a string even on failure and must check
			// getFrameStatus or getError to tell the cases apart.
			return response;
		}		
	}	
}
