/*
 * Runs one periodic pass over the active services. It decides whether to play a single alarm sound
 * for newly received services, and it raises the deferred-service advice once for services whose
 * advice time has passed. Both outcomes depend on iteration order: the first service that triggers
 * the alarm ends the loop, and deferred advice stops as soon as any service is under way.
 */
package com.evnevel.business;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Sound;

import java.util.Date;

public class PendientServiceAdviser {
	public static void check(Context context) throws Exception {
		if (Global.business() == null) {
			return;
		}

		boolean ringAlarm = false;
		boolean isServiceStarted = false;
		for (CService pendientService : Global.business().getServices().values()) {
			// This flag accumulates. Once one service is started, located, repairing or
			// transporting, no later service in the loop gets deferred advice.
			isServiceStarted = isServiceStarted ||
					pendientService.state == ServiceState.started.getValue() ||
					pendientService.state == ServiceState.located.getValue() ||
					pendientService.state == ServiceState.repairing.getValue() ||
					pendientService.state == ServiceState.transporting.getValue();

			boolean isReceivedService = pendientService.state == ServiceState.received.getValue() ||
					pendientService.state == ServiceState.stimate.getValue();

			boolean condicionAviso = !condicionNoAvisoSonoroLDA(pendientService);
			// Silencing counts only when the alarm preference is active.
			boolean isSilenced = Global.instance.preferences.isServiceAlarmActive() && Global.business().isServicioSilenciado(pendientService);

			if(isReceivedService && condicionAviso && !isSilenced){
				ringAlarm = true;
				break;
			}

			if (!isServiceStarted && pendientService.state != ServiceState.finalized.getValue()) {
				if (pendientService.deferred.toUpperCase().equals("DIFERIDO") && !pendientService.adviceDateTime.equals("")) {
					if (EfiDate.ToDateTime(pendientService.adviceDateTime).compareTo(EfiDate.getNow()) < 0) {
						// The flag is set before the callback so that later passes do not advise
						// the same service again.
						if (!pendientService.defferedAdvised) {
							pendientService.defferedAdvised = true;
							Global.business().onDefferedServiceAdvice(context, pendientService);
						}
					}
				}
			}
		}

		if( ringAlarm ){
			Sound.play(context);
		}
	}

	/**
	 * Returns true, which suppresses the sound, only for LDA services marked deferred or already
	 * done. Night means from 23:00 to 06:59 by registration hour. Visits from the collaborator
	 * base are silenced at night. Others are silenced at night only while the final intervention
	 * time is more than an hour away. For example, a service registered at 23:30 that is due in
	 * three hours is silenced, while one due in 30 minutes is not. Any parse failure returns
	 * false, so the alarm rings.
	 */
	public static boolean condicionNoAvisoSonoroLDA(CService receivedService) {
		boolean result = false;
		try {
			boolean isLda = receivedService.entidad.equals("LDA");
			boolean isDeferred = receivedService.deferred.toUpperCase().equals("DIFERIDO");
			boolean isAlreadyDone = receivedService.deferred.toUpperCase().equals("YA REALIZADO");

			if (isLda && (isDeferred || isAlreadyDone)) {

				String date = EfiDate.formatHour(EfiDate.ToServerDateTime(receivedService.fechaRegistroServicio));
				int hour = Integer.parseInt(date);
				boolean isNotWorkingHouer = hour >= 23 || hour < 7;

				boolean isDeVisita = receivedService.codTipoOrigenInformado.equals("BASE COLABORADOR");

				Date now = new Date();
				boolean advertido = EfiDate.ToDateTime(receivedService.fhIntervencionFinal).getTime() - now.getTime() <= 60 * 60 * 1000;

				result = (isDeVisita & isNotWorkingHouer) || (!isDeVisita & (isNotWorkingHouer && !advertido));
			}
		}
		catch (Exception ex){

		}
		return result;
	}
}
