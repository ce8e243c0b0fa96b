package com.evnevel.business;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.gps.Distances;

public class LdaServiceUtils {

	/**
	 * Comprueba que si hay algun servicio LDA que ha cumplido la distancia minima para hacer la
	 * llegada automatica a percance
	 *
	 * @return servicio con el que se debe hacer la llegada automatica o null si no hay ninguno
	 */
	public static CService checkLlegadaAutomatica() {
		//si la distancia para avisar de la llegada automatica está a null terminamos la ejecución
		Integer ldaDistanciaLlegadaAutomatica = Global.business().remoteConfig().ldaDistanciaLlegadaAutomatica;
		// With no configured distance, automatic arrival is disabled.
		if(ldaDistanciaLlegadaAutomatica == null){
			return null;
		}

		//recuperar ultima posicion conocida
		Double currentLon 	 = Global.business().getLastValidLongitude();
		Double currentLat 	 = Global.business().getLastValidLatitude();

		//si aun no hay posicion local, llegada automatica imposible
		if(currentLon == 0 && currentLat == 0){
			return null;
		}

		//iterar por los servicios aun activos,
		//si son servicios LDA en estado "En Marcha" y marcados como potencial llegada automatica
		for(CService service:Global.business().getServices().values())
		{
			//para cada uno, comprobar la distancia actual contra la del percance
			if(service.isPotencialLlegadaAutomaticaLda() && !service.isAutoLocating){
				Double destinoLon = 0d;
				Double destinoLat = 0d;

				//se usa la posicion real del percance y, si no hay, la informada
				try{
					// X is read as longitude and Y as latitude. A real latitude of 0, or a real
					// position that fails to parse, falls back to the informed position. If both
					// fail, the latitude stays 0 and the service is skipped.
					destinoLon = Double.parseDouble(service.realIncidentGPSPositionX);
					destinoLat = Double.parseDouble(service.realIncidentGPSPositionY);
					if (destinoLat==0)
					{
						destinoLon = Double.parseDouble(service.incidentGPSPositionX);
						destinoLat = Double.parseDouble(service.incidentGPSPositionY);
					}
				}catch (Exception e){
					try{
						destinoLon = Double.parseDouble(service.incidentGPSPositionX);
						destinoLat = Double.parseDouble(service.incidentGPSPositionY);
					}catch (Exception ex){

					}
				}

				if(destinoLat != 0){
					//si esta en rango para la llegada, hagamosla
					if( Distances.calculateDistanceByHaversineFormula(
							currentLon, currentLat, destinoLon, destinoLat)
							< ldaDistanciaLlegadaAutomatica
							) {
						return service;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Hace la llegada automatica al servicios determinado
	 */
	public static void autoLocalizeService(EfiActivity activity, CService service) {
		// This is logged before the null check, so it also appears when nothing is done.
		Log.write(activity, "CAMBIO DE ESTADO AUTOMATICO ===> ");
		if(Global.business()==null || service==null){
			return;
		}
		int oldState = service.state;
		ServiceState newState = ServiceState.located;
		// Setting this value makes isLlegadaAutomaticaLda() true for the service.
		service.tipoLlegadaPercanceLDA = "AUTO CERCANIA";

		if (newState==null){
			Log.write(activity, "CAMBIO DE ESTADO: Estado actual: "+oldState+", nuevo estado: null.");
		}
		else{
			Log.write(activity, "CAMBIO DE ESTADO: Estado actual: "+oldState+", nuevo estado: "+newState);
		}

		// Set before posting to the UI thread, so a check that runs before changeStatusFromLocator
		// already skips this service.
		service.isAutoLocating = true;
		activity.runOnUiThread(() -> activity.changeStatusFromLocator(service, newState, 0, 0));
	}
}
