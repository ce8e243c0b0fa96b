/*
 * Picks the base a service should be assigned to, from a map of bases keyed by id.
 * getBestServiceBase first asks getBaseBySucursal for a base that lists the given branch code. It
 * falls back to getNearestBase, which compares haversine distances from the GPS point, only when
 * no base matches. All three methods return 0 when no base is chosen.
 */
package com.evnevel.business;

import android.content.Context;

import com.evnevel.utils.common.Log;
import com.evnevel.utils.gps.Distances;

import java.util.Map;

public class AutoAssignBase
{

    /**
     * Scans every base once and keeps the id with the smallest distance. Only a strictly smaller
     * distance replaces the selection, so a tie keeps the base seen earlier in map iteration
     * order.
     */
    public static int getNearestBase(Context c, Map<Integer, CBase> bases,
                                     double gpsx, double gpsy)
    {
        // 0 marks that no base is chosen yet, so the first base seen becomes the starting
        // candidate, and an empty map returns 0.
        int baseSelection = 0;
        try
        {
            int selectionDistance = 0;

            for (CBase baseActual : bases.values())
            {
                //Primera iteracion
                if (baseSelection == 0)
                {
                    baseSelection = baseActual.id;
                    selectionDistance = Distances.calculateDistanceByHaversineFormula(gpsy, gpsx
                            , Double
                            .parseDouble(baseActual.lng), Double.parseDouble(baseActual.lat));
                }
                else
                {
                    //Calculamos la distancia entre el bien y la base actual
                    int distance = Distances.calculateDistanceByHaversineFormula(gpsy, gpsx
                            , Double
                            .parseDouble(baseActual.lng), Double.parseDouble(baseActual.lat));

                    //si es menor que la seleccionada, hemos encontrado una nueva
                    if (distance < selectionDistance)
                    {
                        baseSelection = baseActual.id;
                        selectionDistance = Distances.calculateDistanceByHaversineFormula(gpsy, gpsx
                                , Double
                                .parseDouble(baseActual.lng), Double.parseDouble(baseActual.lat));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A lat or lng that is not a number makes parseDouble throw. The scan stops there, and
            // the finally block returns the best id found so far.
            Log.write(c, "EFI_WARNING: " + e.toString());
        }
        finally
        {
            return baseSelection;
        }

    }


    /**
     * Returns the id of the first base, in map iteration order, whose sucursales holds exactly
     * this code, or 0 if none does. sucursal must be non-null whenever any base lists a code,
     * since equals is called on it.
     */
    public static int getBaseBySucursal(Map<Integer, CBase> bases, String sucursal)
    {
        int result = 0;

        for (CBase baseActual : bases.values())
        {
            //Iteramos por las succursales
            for (String carsetCode : baseActual.sucursales)
            {
                if (sucursal.equals(carsetCode))
                {
                    result = baseActual.id;
                    break;
                }

            }

            //si hemos encontrado base por sucursal, salimos del loop
            if (result != 0) break;
        }

        return result;
    }

    public static int getBestServiceBase(Context c, Map<Integer, CBase> bases, String sucursal,
                                         double gpsx, double gpsy)
    {
        int result = 0;
        int baseId = getBaseBySucursal(bases, sucursal);
        if (baseId == 0)
            result = getNearestBase(c, bases, gpsx, gpsy);
        else
            result = baseId;
        return result;
    }

}
