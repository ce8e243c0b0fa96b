/*
 * Maps service status values to display labels. Integer codes are first converted through
 * ServiceState.getStatus, and then a switch picks a Spanish or English word for each enum
 * constant. A separate method maps carset status strings to Spanish labels. Each switch and
 * if-chain starts from an empty string, which is returned when no case matches.
 */
package com.evnevel.utils.common;

import com.evnevel.business.ServiceState;

public class Language {
    public static String translateStatusToSpanish(int receivedStatus) {
        return translateStatusToSpanish(ServiceState.getStatus(receivedStatus));
    }

    /**
     * serviceState must not be null, because switching on a null enum reference throws
     * NullPointerException.
     */
    public static String translateStatusToSpanish(ServiceState serviceState) {
        String translation = "";

        switch (serviceState){
            case pending:  translation = "Pendiente"; break;
            case received: translation = "Recibido"; break;
            case accepted: translation = "Aceptado"; break;
            case started: translation = "Iniciado"; break;
            case located: translation = "Localizado"; break;
            case repairing: translation = "Reparando"; break;
            case transporting: translation = "Trasladando"; break;
            case finalized: translation = "Finalizado"; break;
            case canceled: translation = "Anulado"; break;
            case rejected: translation = "Rechazado"; break;
            case stimate: translation = "Estimar"; break;
        }

        return translation;
    }

    public static String translateStatusToEnglish(int receivedStatus) {
        return translateStatusToEnglish(ServiceState.getStatus(receivedStatus));
    }

    public static String translateStatusToEnglish(ServiceState serviceState) {
        String translation = "";

        switch (serviceState){
            case pending:  translation = "Pending"; break;
            case received: translation = "Received"; break;
            case accepted: translation = "Acepted"; break;
            case started: translation = "Initiated"; break;
            case located: translation = "Located"; break;
            case repairing: translation = "Repair"; break;
            case transporting: translation = "Tow"; break;
            case finalized: translation = "Finalized"; break;
            case canceled: translation = "Canceled"; break;
            case rejected: translation = "Rejected"; break;
            // The stimate constant gets the same label in both languages.
            case stimate: translation = "Estimar"; break;
        }

        return translation;
    }

    /**
     * Matching is exact and case-sensitive, so "accepted" gives an empty string. A null argument
     * throws NullPointerException because equals is called on it. These keys are separate strings,
     * not ServiceState names.
     */
    public static String translateStatusCarsetToSpanish(String readableStatus) {
        String translation = "";

        if(readableStatus.equals("PENDANT")){
            translation = "Pendiente";
        }else if(readableStatus.equals("ACCEPTED")){
            translation = "Aceptado";
        }else if(readableStatus.equals("START")){
            translation = "Recogido";
        }else if(readableStatus.equals("END")){
            translation = "Entregado";
        }else if(readableStatus.equals("REJECTED")){
            translation = "Rechazado";
        }else if(readableStatus.equals("PENDANT_CLIENT")){
            translation = "Pendiente cliente";
        }

        return translation;
    }
}
