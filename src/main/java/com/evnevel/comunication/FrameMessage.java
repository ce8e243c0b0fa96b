/*
 * Carries one outgoing message and sends it through Global.ws().sendMessage when Send is called,
 * recording Sent or NoSent in the inherited frame status.
 */
package com.evnevel.comunication;

import com.evnevel.Global;
import com.evnevel.utils.common.EfiDate;

import java.util.Date;

/**
 * Frame sending one message to the server (ws_send_msj), keyed by device id, with its title
 * (message id), text and the time it was written.
 */
public class FrameMessage extends Frame {
	private String title = "";
	private String body = "";
	private Date dateTime;

	public FrameMessage(String idDevice, String title, String body, Date dateTime) {
		setIdDevice(idDevice);
		this.title = title;
		this.body = body;
		this.dateTime = dateTime;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public String getText() {
		return body;
	}

	@Override
	public String Send() {
		// A failure marks the frame NoSent and stores the exception instead of throwing it.
		try {
			// The date is sent as text from EfiDate.formatDateTime. On failure response is not
			// assigned, so Send returns whatever it held before.
			response = Global.ws().sendMessage(idDevice, title, body, EfiDate.formatDateTime(dateTime));
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}

		return response;
	}
}
