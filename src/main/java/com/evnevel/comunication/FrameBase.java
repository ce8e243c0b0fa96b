/*
 * Frame that asks the web service for one base, sending its int id as a string; for example, id 7
 * goes out as "7". Failures leave the response empty and the status NoSent.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameBase extends Frame
{
	private int id = 0;
	
	public FrameBase(String idDevice, int id)
	{
		super();
		this.setIdDevice(idDevice);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String Send(){
		try{
			response = Global.ws().getBase(this.idDevice,String.valueOf(this.id));
			this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{
			
			return response;
		}		
	}	
	
}
