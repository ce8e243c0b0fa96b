/*
 * Sends one RIS record for a service (sender, expedient, intervention, a JSON payload and an
 * e-mail) through Global.ws().sendRis. The constructor fills every field through its setters and
 * keeps the Android Context that Send needs to log failures. Send marks the frame Sent when the
 * call returns, and the getters and setters let a caller change fields before sending.
 */
package com.evnevel.comunication;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;

public class FrameRis extends Frame{
	
	private int idService = 0;
	private String expedient = "";
	private String intervention = "";
	private String json = "";
	private String sender = "";
	private String email = "";
	
	public FrameRis(Context context, String idDevice, int idService, String sender, String expedient, String intervention, String json, String email) {
		// Stored in the inherited context field; Log.write in Send uses it, so it must still be a
		// usable Context when Send runs.
		this.context = context;
		setIdDevice(idDevice);
		setIdService(idService);
		setSender(sender);
		setExpedient(expedient);
		setIntervention(intervention);
		setJson(json);
		setEmail(email);
	}

	@Override
	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}
	
	public String getExpedient() {
		return expedient;
	}

	public void setExpedient(String expedient) {
		this.expedient = expedient;
	}

	public String getIntervention() {
		return intervention;
	}

	public void setIntervention(String intervention) {
		this.intervention = intervention;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String Send(){
		// A failed call is written to the log, its exception is stored and the frame stays NoSent.
		// response then stays at its previous value.
		try {
			// Argument order matches the constructor's, with sender ahead of expedient.
			response = Global.ws().sendRis(idDevice, idService, sender, expedient, intervention, json, email);
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			Log.write(context, "Error FrameRis " + e);
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}
}
