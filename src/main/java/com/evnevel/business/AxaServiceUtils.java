package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.gps.Distances;

import java.util.Date;

public class AxaServiceUtils
{
    /**
     * Se comprueba que, si estamos en un servicio AXA, haya llegado o no a ubicacion con el fin de
     * enviar o no la llegada automatica, siempre que pasen menos de 1 hora desde el inicio
     * @return el servicio para el cual se va a enviar llegada
     */
    public static CService checkLlegadaAutomatica()
    {
        // A null setting turns automatic arrival off entirely.
        Integer distanciaLlegadaAutomatica = Business.remoteConfig().axaDistanciaLlegadaAutomatica;
        if (distanciaLlegadaAutomatica == null)
        {
            return null;
        }
        
        Double myX = Global.business().getLastValidLongitude();
        Double myY = Global.business().getLastValidLatitude();
        
        // 0,0 is treated as no valid position yet.
        if (myX == 0d && myY == 0d)
        {
            return null;
        }
        
        // Returns the first qualifying service in map iteration order, not the closest one.
        for(CService theService : Global.business().getServices().values())
        {
            boolean cumpleFechaInicio = false;
            
            try
            {
                // If the start date cannot be read, the service counts as outside the one-hour
                // window.
                cumpleFechaInicio = condicionFechaInicioAxaLlegadaAuto(theService);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            boolean serAndCond = theService.isAxa() && !theService.axaLlegadaAutomaticaEnviada && theService
                    .isStarted() && cumpleFechaInicio ;
            
            if (serAndCond)
            {
                Double serX = 0d;
                Double serY = 0d;
                
                try
                {
                    // The real incident position is preferred. The incident position is used when
                    // the real latitude is 0 or fails to parse. If both fail, serY stays 0 and the
                    // service is skipped below.
                    serX = Double.parseDouble(theService.realIncidentGPSPositionX);
                    serY = Double.parseDouble(theService.realIncidentGPSPositionY);
                    
                    // Si es 0, no tiene valor real
                    if (serY == 0)
                    {
                        serX = Double.parseDouble(theService.incidentGPSPositionX);
                        serY = Double.parseDouble(theService.incidentGPSPositionY);
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        serX = Double.parseDouble(theService.incidentGPSPositionX);
                        serY = Double.parseDouble(theService.incidentGPSPositionY);
                    }
                    catch (Exception ex)
                    {
                    
                    }
                }
                
                if (serY != 0)
                {
                    int distance = Distances.calculateDistanceByHaversineFormula(myX, myY, serX, serY);
                    
                    // Strictly below the configured distance, in whatever unit the distance helper
                    // returns.
                    if (distance < distanciaLlegadaAutomatica)
                    {
                        return theService;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * True when fewer than 3600 seconds have passed since dateTimeStarted. A start time in the
     * future gives a negative difference and also returns true.
     */
    private static boolean condicionFechaInicioAxaLlegadaAuto(CService theService) throws Exception
    {
        // Queremos saber si ha pasado menos de 1 hora desde el inicio
        boolean result = false;
        
        Date dateServiceStarted = EfiDate.ToDateTime(theService.dateTimeStarted);
        Date dateNow = new Date();
    
        // For example, a service started 59 minutes ago gives 3540 seconds, which is under 3600,
        // so the result is true.
        long differenceInSeconds = (dateNow.getTime() - dateServiceStarted.getTime()) / 1000;
        
        // Si es menor que 1 hora
        if (differenceInSeconds < 3600)
        {
            result = true;
        }
        else
        {
            result = false;
        }
        
        return result;
    }
}
