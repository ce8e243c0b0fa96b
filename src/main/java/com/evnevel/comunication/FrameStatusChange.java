/*
 * Reports a service status change for a device. Send delegates to sendAction, which reads the tow
 * truck, picks one of two changeStatusSend overloads and marks the frame Sent. Any exception
 * sendAction throws makes Send record NoSent and keep the exception.
 */
package com.evnevel.comunication;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;

import elvodex.com.efilocation.model.CLocation;

public class FrameStatusChange extends Frame{	
	private String serviceStatus = "";
	private String dateTime = "";
	private String positionX = "";
	private String positionY = "";
	/**
	 * The default "NO" is always overwritten by the constructor, even when the caller passes null.
	 */
	private String fueraTramo = "NO";
	private String ldaTipoLlegadaPercance = "";
	private CLocation location;
	
	public FrameStatusChange(Context context, String idDevice, int idService, String serviceStatus, String dateTime, 
			String positionX, String positionY, CLocation location, String fueraTramo, String ldaTipoLlegadaPercance){
		this.context = context;
		this.idDevice = idDevice;
		this.idService = idService;
		this.serviceStatus = serviceStatus;
		this.dateTime = dateTime;
		this.positionX = positionX;
		this.positionY = positionY;
		this.location = location;
		this.fueraTramo = fueraTramo;
		this.ldaTipoLlegadaPercance = ldaTipoLlegadaPercance;
		
		// Only ldaTipoLlegadaPercance is normalized; other null strings are kept, and a null
		// positionX makes sendAction throw, so Send records NoSent.
		if(this.ldaTipoLlegadaPercance == null)
			this.ldaTipoLlegadaPercance = "";
	}
	
	@Override
	public String Send(){
		try {
			sendAction();
			
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
	
	private void sendAction() throws Exception{
		String towtruck = "";
		
		try{
			// Failures reading userInfo are logged and swallowed, so the status still goes out
			// with an empty towtruck.
			if(Global.business().userInfo != null && Global.business().userInfo.towtruck != null){
				towtruck = Global.business().userInfo.towtruck;
			}
		}
		catch(Exception e){
			try{
				Log.write(context, "frameStatusChange sendAction error " + e.toString());
			}
			catch(Exception ex){}
		}
		
		// The full location is sent only for status "e" or "f" with a positionX other than "",
		// "0.0" or "0" and a non-null location; for example, status "e" with positionX "0" uses
		// the shorter overload.
		boolean completePosition = true;
		
		if(positionX.equals("") || positionX.equals("0.0") || positionX.equals("0"))
			completePosition = false;
		
		if(!this.serviceStatus.equals("e") && !this.serviceStatus.equals("f"))
			completePosition = false;		
				
		if(location == null || !completePosition)
			response = Global.ws().changeStatusSend(idDevice, idService, serviceStatus, dateTime, positionX, positionY,
					fueraTramo, towtruck, ldaTipoLlegadaPercance);
		else
			response = Global.ws().changeStatusSend(idDevice, idService, serviceStatus, dateTime, positionX, positionY,
				location, fueraTramo, towtruck, ldaTipoLlegadaPercance);
		
		setFrameStatus(FrameStatus.Sent);
	}
	
	public String getServiceStatus(){
		return serviceStatus;
	}
}
