/*
 * Confirms one message id for a device: Send passes idDevice and idMessage to
 * Global.ws().sendMessageConfirmation and records Sent when it returns, or NoSent plus the
 * exception when it throws, returning response either way.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameMessageConfirmation extends Frame {
	private String idMessage = "";

	public FrameMessageConfirmation(String idDevice, String idMessage) {
		setIdDevice(idDevice);
		setIdMessage(idMessage);		
	}
	
	public String getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}
	
	@Override
	public String Send() {
		try {
			response = Global.ws().sendMessageConfirmation(idDevice, idMessage);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
}
