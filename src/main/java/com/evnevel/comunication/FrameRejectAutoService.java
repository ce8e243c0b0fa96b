/*
 * Sends a rejection, with its cause, for one service through Global.ws().rejectServiceAuto. Send
 * sets Sent when the call returns and NoSent plus the stored exception on any failure, returning
 * response in both cases.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameRejectAutoService extends Frame{
	private int idService = 0;
	private String cause = "";
	
	public FrameRejectAutoService(String idDevice, int idService, String cause) {
		this.idDevice = idDevice;
		this.idService = idService;
		this.cause = cause;
	}		

	@Override
	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}


	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	@Override
	public String Send(){
		try {
			response = Global.ws().rejectServiceAuto(idDevice, idService, cause);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}	
}
