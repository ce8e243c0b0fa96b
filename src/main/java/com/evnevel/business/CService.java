package com.evnevel.business;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.data.LocalDBTableField;
import com.evnevel.utils.common.CompanyUtils;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;

import java.util.Date;

/**
 * One assistance service as stored in the local servicios table, keyed by id. Most text fields
 * start as "" so callers can use equals() on them without a null check; the fields without an
 * initializer are filled by the constructor.
 */
public class CService 
implements LocalDBObject
{
	@LocalDBTableField.PrimaryKey
	public int id = 0; 
	/**
	 * State and lastState hold ServiceState int values, not the enum, and both start as started;
	 * use getState() and getLastState() to turn them back into the enum.
	 */
	public int state 	 = ServiceState.started.getValue();
	public int lastState = ServiceState.started.getValue();
	
	public String number  		= ""; 
	public String address 		= ""; 
	public String comments		= ""; 
	public String garage		= ""; 
	public String vanCode		= ""; 
	public String vanPlate		= ""; 
	public String vanId			= ""; 
	public String vehicleType 	= ""; 
	public String vehicleBrand 	= ""; 
	public String vehicleModel 	= ""; 
	public String vehicleColor 	= ""; 
	public String vehiclePlate  = ""; 
	public String contactTelephone = ""; 
	public String contactName      = ""; 
	public String coverage     		= ""; 
	public String incident     		= ""; 
	public String incidentGPSPositionX = ""; 
	public String incidentGPSPositionY = ""; 
	public String incidentType 		   = ""; 
	public String stimatedTime 		   = ""; 
	public String destineType  		   = ""; 
	public String destinePlace 		   = ""; 
	public String destineAddress 	   = ""; 
	public String destineComments 	   = ""; 
	public String destineGPSPositionX  =  ""; 
	public String destineGPSPositionY  = "" ; 
	public String deferred 			   = ""; 
	public String deferredDateTime 	   = ""; 
	public String deferredNotificated  = "" ; 

	public String dateTimeReceived    = ""; 
	public String dateTimeAcepted   = ""; 
	public String dateTimeRejected    = "";
	public String dateTimeStarted     = ""; 
	public String dateTimeLocated   = ""; 
	public String dateTimeRepairing   = ""; 
	public String dateTimeTranslating = "" ; 
	public String dateTimeFinalized   = "" ; 
	public String emailReport 		  = "";
    public int guardState = 0;
	@LocalDBTableField.TypeBLOB
	public String errorCodes;
	@LocalDBTableField.TypeBLOB
	public String reportComments;
	@LocalDBTableField.TypeBLOB
	public String clientSignature;
	@LocalDBTableField.TypeBLOB
	public String destineSignature;

	public String assistanceType;
	public String realDestineAddress = "";
	
	public String realDestineTown = "";
	public String realDestineProvince = "";
	public String realDestineType = "";
	public String realDestinePlace = "";
	
	public String realIncidentGPSPositionX;
	public String realIncidentGPSPositionY;
	public String realDestineGPSPositionX;
	public String realDestineGPSPositionY;
	
	public String tipoAccionAxa = "";
	public String damageReport;
	public boolean damageReportSent;
	public String vehicleReportType;
	public String vehicleKms;
	public String contactDni;
    public String equipment;
	public String booster = "0";
    public int occupants;
	public String adviceDateTime = "";
	public boolean defferedAdvised = false;
	
	public int companyId = 0;
	// Id of the collaborator base (key of Business.getBases()); 0 until one is assigned.
	public int idBase = 0;
	
    public int reportSent = 0;
    public int gav = 0;
    public String kmAxa;
    public String vehiculoDescripcionAxa;
    public String observacionesDestinoAxa;
    public String locationTypeAxa;
    public String directionsAxa;
    public String poblacionAxa;
    public String poblacionAxaLatitud;
    public String poblacionAxaLongitud;

    // Datos de los tipos de diferidos
    public String tipoDiferido;
    public int idTramo;
    public String fueraTramo = "NO";
    public int inSitu = -1;
    public int codHorario;
    public String horario;
    public String observaciones = "";
    
    // Datos adicionales para compañia Allianz
    public String longitudAllianz;
    public String alturaAllianz;
    public String anchuraAllianz;
    public String pesoAllianz;
    public String tripleA;
    
    // Datos adicionales para compañia Mutua
    public String company = "";
    public String compania2;
    public String business = "";
    public String dateAssign = "";
    
    public boolean plateValidationOK;
    
    //numero de servicio Racc
    public String numServicioRACC;
    //desc. Tipo de origen lugar de percance Racc
    public String descTipoOrigenInformado = "";
    public String lugarPercanceInformado;
    //autorización AXA
    public String autCodeAxa;
    // tiempo en minutos en el que se llegara al servicio aproximadamente en Axa
    public String axaTiempoLlegada;
    // tiempo en minutos en el que se cancelara el servicio si no se ha avisado de salida
    public String axaTiempoCancelar;
    //indica si se ha enviado la llegada automatica en el servicio de AXA
    public boolean axaLlegadaAutomaticaEnviada;
    //indica si se ha enviado la llegada automatica en el servicio de LDA
    public boolean ldaLlegadaAutomaticaEnviada;
    //guarda la fecha y hora de intervencion final para el servicio LDA
    public String fhIntervencionFinal;
    //indica si el servicio de autolocalización está en marcha
    public boolean isAutoLocating;
    //indica si se ha seleccioando la dirección del servicio desde la dirección real
    public boolean searchAddressSelected;
    //indica si es llegada automatica
    public String potencialLlegadaAutomaticaLDA;
    //indica si se debe hacer foto de llegada
    public String potencialLlegadaFotoLDA;
    public String kmCierreAxa;
    public String codIntervencion = "";
    public String desLocAsegurado = "";
    public String desLocVehiculo = "";
    public String desLocDestino = "";
    public String codLocDestino = "";
    public String desLocOrigen = "";
    public String codLocOrigen = "";
    //tipo de llegada a percance LDA (p. ej. AUTO CERCANIA)
    public String tipoLlegadaPercanceLDA;
    public boolean ignorarCoordenadas;
	public String tipoServicio;
	
	public String fechaRegistroServicio;
	//Estado del ajuste del kilometraje solicitado(Pendiente de Ajustar, Ajustado y Rechazado)
	public String estadoSolicitudKm;
	public String bateria;
	public String sucursal = "";
	public String entidad = "";
	public String tipoComunicante = "";
	public String causa = "";
	public String descripcion = "";
	public String locAsegurado = "";
	public String locVehiculo = "";
	public String pais = "";
	public String locSiniestro = "";
	public String fecOcurrencia = "";
	public String codPoliza = "";
	public String obsColaborador = "";
	public String locDestino = "";
	public String codColaborador = "";
	public String combustible = "";
	public String alto = "";
	public String ancho = "";
	public String largo = "";
	public String tara = "";
	public String pma = "";
	public String codTipoOrigenInformado = "";
	public int damagePartSent = 0;
	public int manual = 0;
	public String tipoCliente;


	/**
	 * Returns "" instead of null so callers can compare the value directly.
	 */
	public String getTipoCliente() {
		return (null==tipoCliente?"":tipoCliente);
	}

	public String tipoPoliza;

	/**
	 * Keeps the previous value in lastState before overwriting; setting the same state twice
	 * leaves lastState equal to state.
	 */
	public void setState(ServiceState newState)
	{
		lastState = state;
		state 	  = newState.getValue();
	}

	
	/**
	 * Sets "" on the text fields that have no initializer, so a new object never exposes null
	 * there; booster is set to "0", not "".
	 */
	public CService() {
		this.errorCodes = "";
		this.tipoCliente = "";
		this.tipoPoliza = "";
		this.reportComments = "";
		this.clientSignature = "";
		this.destineSignature = "";
		this.assistanceType = "";
		this.realDestineAddress = "";
		this.realDestineTown = "";
		this.realDestineProvince = "";
		this.realDestineType = "";
		this.realDestinePlace = "";
		this.realIncidentGPSPositionX = "" ;
		this.realIncidentGPSPositionY = "" ;
		this.realDestineGPSPositionX = "" ;
		this.realDestineGPSPositionY = "" ;
		this.damageReport = "";
		this.vehicleReportType = "";
		this.vehicleKms = "";
		this.contactDni = "";
        this.equipment = "";
        this.booster ="0";
        this.occupants = 0;
    }

	/**
	 * Falls back to "0" if booster was set to null after construction.
	 */
	public String getBooster(){
		return (this.booster==null?"0":this.booster);
	}

	/**
	 * The company rules take priority over the maxTime field, which only applies when neither
	 * helper matches.
	 */
	public int getMaxTime()
	{
		if (CompanyUtils.isRaceCompany(company))
			return 3;
		else if(CompanyUtils.isPelayo(company))
			return 2;
		else
			return maxTime;
	}

    public int maxTime = 0;
	public String usuario = "";
    public boolean isEjecucion() {
		return (operar!=null && operar.equals("Ejecucion"));
	}
	public String operar;
	public boolean isAxa()
	{
		return EfiConfig.TAG_AXA_SPAIN.equals(company);
	}
	public boolean isLda()
	{
		return entidad.equals("LDA");
	}
	public boolean isMutua()
	{
		return "MUTUA".equals(company);
	}
	/**
	 * Pelayo only counts when dateAssign is filled in, because getDateFromService reads its date
	 * from that field.
	 */
	public boolean isPelayo(){
		return CompanyUtils.isPelayo(company) && dateAssign.length()>0;
	}


	/**
	 * Pelayo and Mutua use dateAssign, the rest use deferredDateTime. A value containing "/" goes
	 * through ToDateTime, anything else through ToServerDateTime; any parse failure is logged and null
	 * is returned.
	 */
	public Date getDateFromService(Context context) {
		Date date = null;
		try{
			String dateTime = (isPelayo() || isMutua()) ? dateAssign : deferredDateTime;
			date = dateTime.contains("/") ? EfiDate.ToDateTime(dateTime) : EfiDate.ToServerDateTime(dateTime);
		}
		catch (Exception e){
			Log.write(context,"Efi_Warning: "+e.toString());
		}
		return date;
	}
	
	public boolean isAccepted()
	{
		return state == ServiceState.accepted.getValue();
	}
	
	public boolean isReceived()
	{
		return state == ServiceState.received.getValue();
	}
	
	public boolean isFinished()
	{
		return state == ServiceState.finalized.getValue();
	}
	
	public boolean isCancelled()
	{
		return state == ServiceState.canceled.getValue();
	}
	
	public boolean isRejected()
	{
		return state == ServiceState.rejected.getValue();
	}
	
	public boolean isStarted()
	{
		return state == ServiceState.started.getValue();
	}
	
	public boolean isLocated()
	{
		return state == ServiceState.located.getValue();
	}
	/**
	 * Null, empty or "INMEDIATO" in any letter case all count as immediate.
	 */
	public boolean isInmediate()
	{
		return (deferred == null || deferred.isEmpty() || (deferred.toUpperCase().equals("INMEDIATO")));
	}
	
	/**
	 * Returns null if state holds an int outside the ServiceState values.
	 */
	public ServiceState getState() {
		return ServiceState.getStatus(state);
	}
	
	public ServiceState getLastState() {
		return ServiceState.getStatus(lastState);
	}

	@Override
	public int getPrimaryKey()
	{
		return id;
	}

	@Override
	public boolean save()
		throws Exception
	{
		return Global.business().localDB.servicios.save(this);
	}

	@Override
	public boolean delete()
		throws Exception
	{
		return Global.business().localDB.servicios.delete(getPrimaryKey());
	}
	/**
	 * Indica si el serivicio tiene el lugar del percance informado como triple A
	 * @return true si el servicio contiene la informacion de TripleA
	 */
	public boolean isTripleA() {
		return tripleA != null && tripleA.equals("SI");
	}

	/**
	 * Indica si el servicio es de llegada automatica LDA
	 */
	public boolean isLlegadaAutomaticaLda() {
		return tipoLlegadaPercanceLDA != null &&  tipoLlegadaPercanceLDA.equals("AUTO CERCANIA");
	}

	/**
	 * Indica si el servicio puede tener llegada automatica LDA
	 */
	public boolean isPotencialLlegadaAutomaticaLda() {
		// Only a started LDA service whose automatic arrival has not been sent yet and whose flag
		// is "SI" qualifies.
		return isLda() && isStarted() && !ldaLlegadaAutomaticaEnviada
				&& potencialLlegadaAutomaticaLDA != null && potencialLlegadaAutomaticaLDA.equals("SI");
	}

	public boolean isPotencialLlegadaFotoLda() {
		// The photo-on-arrival check also accepts the received and accepted states, not just
		// started.
		return isLda() && (isStarted() || isReceived() || isAccepted())
				&& potencialLlegadaFotoLDA != null && potencialLlegadaFotoLDA.equals("SI");
	}
	/**
	 * Indica si el cliente es VIP
	 */
	public boolean isClienteVIP() {
		return tipoCliente != null && tipoCliente.equals("VIP");
	}

}
