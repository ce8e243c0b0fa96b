/*
 * Carries one graphics payload (type and content) for a device and service as a Frame. The
 * constructor fills the fields through the setters, and Send hands them to
 * Global.ws().graphicsSend. A call that returns marks the frame Sent, while any exception marks it
 * NoSent and is stored, leaving response as it was.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameGraphics extends Frame{
	private int idService = 0;
	private String type = "";
	private String content = "";
	
	public FrameGraphics(String idDevice, int idService, String type, String content) {
		setIdDevice(idDevice);
		setIdService(idService);
		setType(type);
		setContent(content);
	}	
	
	@Override
	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	@Override
	public String Send(){
		try {
			response = Global.ws().graphicsSend(idDevice,
					idService, type, content);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
}
