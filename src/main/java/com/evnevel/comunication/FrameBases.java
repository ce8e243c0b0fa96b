/*
 * Frame that requests the device's list of bases; a failed call leaves the response empty, marks
 * the frame NoSent and keeps the exception.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameBases extends Frame
{
	public FrameBases(String idDevice)
	{
		super();
		this.setIdDevice(idDevice);
	}
	
	public String Send(){
		try{
			response = Global.ws().getListBases(this.idDevice);
			this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{
			
			return response;
		}		
	}	
	
}
