/*
 * Frame that closes a service by sending destination, assistance details, codes, diagnostics,
 * signatures and report data in one web service call. The constructor copies twenty-seven
 * arguments into fields, and Send passes them on in the same order. A new value therefore has to
 * be added to the constructor, the fields and the call together.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

public class FrameFinalize extends Frame
{
    /**
     * Shadows Frame's idService; getIdService and setIdService below read and write this copy.
     */
    private int idService = 0;
    private String date = "";
    private String destinePositionX = "";
    private String destinePositionY = "";
    private String destineRealAdress = "";
    private String destineRealTown = "";
    private String destineRealProvince = "";
    private String destineReal = "";
    private String destineType = "";
    private String asistanceType = "";
    private String errorCodes = "";
    private String comments = "";
    private String kms = "";
    private String dni = "";
    private String booster = "";
    private String equipament = "";
    private String destineRealAdditionalInformation = "";
    private String jsonDiagnostic = "";
    private String emailReport = "";
    private String tipoAccionAxa = "";
    /**
     * These fields have no initializer, but the constructor sets each one, so any null passed in
     * goes to the call unchanged.
     */
    private String vehicleReportType;
    private String damageReport;
    private String clientSignature;
    private String destineSignature;
    private String kmAxa;

    /**
     * Passed to the web service call unchanged; the frame itself never reads it.
     */
    private boolean ignorarCoordenadas;

    public FrameFinalize(String iddevice, int idservice, String date, String destinePositionX, String destinePositionY, String destineRealAdress,
                         String destineRealTown, String destineRealProvince, String destineReal, String destineType, String asitanceType, String errorCodes,
                         String comments, String kms, String dni, String booster, String equipament, String destineRealAdditionalInformation,
                         String jsonDiagnostic, String emailReport, String tipoAccionAxa, String vehicleReportType, String damageReport, String clientSignature, String destineSignature, String kmAxa, boolean ignorarCoordenadas) {
        // No super() call is written, but Java calls Frame's no-argument constructor implicitly,
        // so the status starts as NoSent and the response as empty.
        this.idDevice = iddevice;
        this.idService = idservice;
        this.date = date;
        this.destinePositionX = destinePositionX;
        this.destinePositionY = destinePositionY;
        this.destineRealAdress = destineRealAdress;
        this.destineRealTown = destineRealTown;
        this.destineRealProvince = destineRealProvince;
        this.destineReal = destineReal;
        this.destineType = destineType;
        // The parameter is spelled asitanceType and is stored in asistanceType.
        this.asistanceType = asitanceType;
        this.errorCodes = errorCodes;
        this.comments = comments;
        this.kms = kms;
        this.dni = dni;
        this.booster = booster;
        this.equipament = equipament;
        this.destineRealAdditionalInformation = destineRealAdditionalInformation;
        this.jsonDiagnostic = jsonDiagnostic;
        this.emailReport = emailReport;
        this.tipoAccionAxa = tipoAccionAxa;

        this.vehicleReportType = vehicleReportType;
        this.damageReport = damageReport;
        this.clientSignature = clientSignature;
        this.destineSignature = destineSignature;
        this.kmAxa = kmAxa;
        this.ignorarCoordenadas = ignorarCoordenadas;
    }

    public int getIdService() {
        return idService;
    }

    public void setIdService(int id) {
        this.idService = id;
    }


    public String Send(){
        try{
            // Every stored value is forwarded by position, so swapping two String arguments still
            // compiles but sends the wrong data.
            response = Global.ws().finalize(this.idDevice,this.idService,this.date,
                    this.destinePositionX,this.destinePositionY,this.destineRealAdress,this.destineRealTown,
                    this.destineRealProvince,this.destineReal,this.destineType,this.asistanceType,
                    this.errorCodes,this.comments,this.kms,this.dni,this.booster,this.equipament,
                    this.destineRealAdditionalInformation,this.jsonDiagnostic,this.emailReport,this.tipoAccionAxa,
                    this.vehicleReportType, this.damageReport, this.clientSignature,this.destineSignature,this.kmAxa, this.ignorarCoordenadas);
            this.setFrameStatus(FrameStatus.Sent);
        }catch(Exception ex){
            this.setFrameStatus(FrameStatus.NoSent);
            this.setException(ex);
        }finally{

            // Returned from finally, so a failed call yields the earlier response, empty unless
            // set before, and the caller must check the status to spot the failure.
            return response;
        }
    }
}
