/*
 * Gathers a full report for one device and service in a single Global.ws().reportSend call:
 * incident and destination coordinates, the real destination address, assistance details,
 * diagnostic JSON and a report e-mail. Every value is a plain string except idService. The
 * constructor sets every field, and the setters let a caller adjust most of them before Send. Send
 * records Sent when the call returns and NoSent plus the exception when it throws, returning
 * response either way.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameReport extends Frame{
	/**
	 * Kept here rather than in the inherited idService; the getIdService override exists so
	 * callers read this copy.
	 */
	private int idService = 0;
	/**
	 * Coordinates are held as text and sent unparsed, so whatever format the caller uses reaches
	 * the service as is.
	 */
	private	String incidentPositionX = "";
	private String incidentPositionY = "";
	private	String destinePositionX = "";
	private String destinePositionY = "";
	private String destineRealAdress = "";
	private String destineRealTown = "";
	private String destineRealProvince = "";
	private String destineReal = "";
	private String destineType = "";
	/**
	 * asistanceType has no getter or setter, so only the constructor can set it.
	 */
	private String asistanceType = "";
	private String errorCodes = "";
	private String comments = "";
	/**
	 * Distance is kept as a string, not a number, so no conversion or range check happens here.
	 */
	private String kms = "";
	private String dni = "";
	private String booster = "";
	private String equipament = "";
	private String destineRealAdditionalInformation = "";
	
	/**
	 * Diagnostic data arrives already serialized by the caller and is sent as given; this class
	 * neither builds nor checks it.
	 */
	private String jsonDiagnostic = "";
	/**
	 * Like asistanceType, emailReport has no accessors and is fixed once constructed.
	 */
	private String emailReport = "";
	
	public FrameReport(String idDevice, int idService, String incidentPositionX,
			String incidentPositionY, String destinePositionX, String destinePositionY,
			String destineRealAdress, String destineRealTown, String destineRealProvince,
			String destineReal, String destineType, String asistanceType, 
			String errorCodes, String comments,
			String kms, String dni, String booster, String equipament,
			String destineRealAdditionalInformation,
			String jsonDiagnostic,
			String emailReport) {
		// Fields are assigned directly, so a null argument replaces the "" default and is passed
		// on to reportSend as null.
		this.idDevice = idDevice;
		this.idService = idService;
		this.incidentPositionX = incidentPositionX;
		this.incidentPositionY = incidentPositionY;
		this.destinePositionX = destinePositionX;
		this.destinePositionY = destinePositionY;
		this.destineRealAdress = destineRealAdress;
		this.destineRealTown = destineRealTown;
		this.destineRealProvince = destineRealProvince;
		this.destineReal = destineReal;
		this.destineType = destineType;
		this.asistanceType = asistanceType;
		this.errorCodes = errorCodes;
		this.comments = comments;
		this.kms = kms;
		this.dni = dni;
		this.booster = booster;
		this.equipament = equipament;
		this.destineRealAdditionalInformation = destineRealAdditionalInformation;
		this.jsonDiagnostic = jsonDiagnostic;
		this.emailReport = emailReport;
	}		
	
	public String getJsonDiagnostic() {
		return jsonDiagnostic;
	}

	public void setJsonDiagnostic(String jsonDiagnostic) {
		this.jsonDiagnostic = jsonDiagnostic;
	}

	@Override
	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

	public String getIncidentPositionX() {
		return incidentPositionX;
	}

	public void setIncidentPositionX(String incidentPositionX) {
		this.incidentPositionX = incidentPositionX;
	}

	public String getIncidentPositionY() {
		return incidentPositionY;
	}

	public void setIncidentPositionY(String incidentPositionY) {
		this.incidentPositionY = incidentPositionY;
	}

	public String getDestinePositionX() {
		return destinePositionX;
	}

	public void setDestinePositionX(String destinePositionX) {
		this.destinePositionX = destinePositionX;
	}

	public String getDestinePositionY() {
		return destinePositionY;
	}

	public void setDestinePositionY(String destinePositionY) {
		this.destinePositionY = destinePositionY;
	}

	public String getDestineRealAdress() {
		return destineRealAdress;
	}

	public void setDestineRealAdress(String destineRealAdress) {
		this.destineRealAdress = destineRealAdress;
	}

	public String getDestineRealTown() {
		return destineRealTown;
	}

	public void setDestineRealTown(String destineRealTown) {
		this.destineRealTown = destineRealTown;
	}

	public String getDestineRealProvince() {
		return destineRealProvince;
	}

	public void setDestineRealProvince(String destineRealProvince) {
		this.destineRealProvince = destineRealProvince;
	}

	public String getDestineReal() {
		return destineReal;
	}

	public void setDestineReal(String destineReal) {
		this.destineReal = destineReal;
	}

	public String getDestineType() {
		return destineType;
	}

	public void setDestineType(String destineType) {
		this.destineType = destineType;
	}
	
	public String getErrorCodes() {
		return errorCodes;
	}

	public void setErrorCodes(String errorCodes) {
		this.errorCodes = errorCodes;
	}
	
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}	
	
	public String getDestineRealAdditionalInformation() {
		return destineRealAdditionalInformation;
	}

	public void setDestineRealAdditionalInformation(
			String destineRealAdditionalInformation) {
		this.destineRealAdditionalInformation = destineRealAdditionalInformation;
	}	

	public String getKms() {
		return kms;
	}

	public void setKms(String kms) {
		this.kms = kms;
	}

	public String getDni() {
		return dni;
	}

	public void setDni(String dni) {
		this.dni = dni;
	}

	public String getBooster() {
		return booster;
	}

	public void setBooster(String booster) {
		this.booster = booster;
	}

	public String getEquipament() {
		return equipament;
	}

	public void setEquipament(String equipament) {
		this.equipament = equipament;
	}	

	@Override
	public String Send(){
		try {
			// Arguments follow the constructor's order, ending with jsonDiagnostic and
			// emailReport; since nearly all are strings, a mismatch with reportSend's parameter
			// order would swap values without any compile error.
			response = Global.ws().reportSend(idDevice, idService, incidentPositionX, incidentPositionY,
					destinePositionX, destinePositionY, destineRealAdress, destineRealTown, destineRealProvince, destineReal,
					destineType, asistanceType, errorCodes, comments, kms, dni, booster, equipament,
					destineRealAdditionalInformation,
					jsonDiagnostic,
					emailReport);
			// Reached only if reportSend returned without throwing.
			setFrameStatus(FrameStatus.Sent);
		} catch (Exception e) {
			// The exception is kept on the frame, and response keeps its previous value, which is
			// what gets returned.
			setFrameStatus(FrameStatus.NoSent);
			setException(e);
		}
		
		return response;
	}	
	
	
}
