/*
 * Asks the web service to move one service from this device to idDeviceDestine. The constructor
 * writes the fields directly instead of through setters; Send calls Global.ws().reasignService and
 * marks the frame Sent, or NoSent with the stored exception if the call throws.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameReasingService extends Frame {
	private int idService = 0;
	private String idDeviceDestine = "";
	
	public FrameReasingService(String idDevice, int idService, String idDeviceDestine) {
		this.idDevice = idDevice;
		this.idService = idService;
		this.idDeviceDestine = idDeviceDestine;
	}	
	
	@Override
	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

	public String getIdDeviceDestine() {
		return idDeviceDestine;
	}

	public void setIdDeviceDestine(String idDeviceDestine) {
		this.idDeviceDestine = idDeviceDestine;
	}
	
	@Override
	public String Send(){
		try {
			response = Global.ws().reasignService(idDevice, idService, idDeviceDestine);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
}
