/*
 * Frame that sends an acceptance with a file, a cod_colab value and a date through the web service
 * layer, keeping the reply in the inherited response field.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

import java.util.Date;

public class FrameAcceptAragService extends Frame{
	
	/**
	 * Shadows Frame's idService; only this copy is set, so Frame's own field stays 0.
	 */
	private int idService = 0;	
	private String file = "";
	private String cod_colab = "";
	private Date date = null;

	
	public FrameAcceptAragService(String idDevice, int idService, String file,String cod_co, Date date) {
		super();
		this.setIdDevice(idDevice);
		this.setIdService(idService);
		this.setFile(file);
		this.setCodColab(cod_co);
		this.setDate(date);
	}

	public int getIdService() {
		return idService;
	}

	public void setIdService(int id) {
		this.idService = id;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String arg) {
		this.file = arg;
	}

	public String getCodColab() {
		return cod_colab;
	}

	public void setCodColab(String arg) {
		this.cod_colab = arg;
	}
	
	public void setDate(Date arg){
		this.date=arg;
	}
	
	/**
	 * On failure the status becomes NoSent with the exception saved, and the previous response,
	 * empty by default, is returned.
	 */
	public String Send(){
		try{
			response = Global.ws().acceptAragService(this.idDevice, this.idService, this.file, this.cod_colab, this.date);
			this.setFrameStatus(FrameStatus.Sent);
		}catch(Exception ex){
			this.setFrameStatus(FrameStatus.NoSent);
			this.setException(ex);
		}finally{
			return response;
		}		
	}	
}
