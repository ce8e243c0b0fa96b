/*
 * Frame that confirms an update for one service through the web service layer.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameConfirmUpdate extends Frame{

	private int idService = 0;	
	
	public FrameConfirmUpdate(String idDevice, int idService)
	{
	    super();
	    // Assigned directly rather than through setIdDevice, with the same effect, while idService
	    // goes into this class's own shadowing field.
	    this.idDevice = idDevice;
		this.idService = idService;
	}

	public int getIdService() {
		return idService;
	}

	public void setIdService(int id) {
		this.idService = id;
	}

	
	public String Send(){
		try{
			response = Global.ws().confirmUpdate(this.idDevice, this.idService);	
			this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{
			
			return response;
		}		
	}	
}
