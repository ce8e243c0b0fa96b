/*
 * Runs a service status change off the UI thread. The activity is told before the request, the
 * business layer sends the new status with location data in the background, and the result goes
 * back to the activity on the UI thread. A toast then reports either an error or an automatic
 * arrival. A null result is the only sign of failure that onPostExecute acts on.
 */
package com.evnevel.comunication;

import android.os.AsyncTask;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import elvodex.com.efilocation.model.CLocation;

public class ChangeStatusAsyncTask extends AsyncTask<Void, Void, String> {
	private CService service;
	private ServiceState status;
	private EfiActivity activity;

    private String latitud;
    private String longitud;
    private CLocation location;
    private int inSitu;
    private int km;

	public ChangeStatusAsyncTask(EfiActivity activity, CService service, ServiceState status, String latitud, String longitud, CLocation location, int inSitu, int km) {
		this.activity = activity;
		this.service = service;
		this.status = status;

        this.latitud = latitud;
        this.longitud = longitud;
        this.location = location;
        this.inSitu = inSitu;
        this.km = km;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the activity can prepare for the
		// request.
		activity.onPreExecuteChangeStatus();
	}

	@Override
	protected String doInBackground(Void... params) {
		String res = null;
		try {
			// If this call throws, res stays null; the exception is logged and null goes on to
			// onPostExecute.
			res = Global.business().updateStatusService(activity, service, status, latitud, longitud, location);
            if (res == null || res.isEmpty()) {
                Log.write(activity, "ChangeStatusAsyncTask: updateStatusService devuelve Null o vacío");
            } else {
                // Only a non-empty response saves the business layer's currentService, which is
                // not the service passed to this task.
                Global.business().updateService(Global.business().currentService);
            }
			return res;
		}
		catch (Exception ex) {
			Log.write(activity, "Error en ChangeStatusAsyncTask: " + service.id + " -> " + status + " [" + ex.toString() + "]");
			ex.printStackTrace();
		}
		finally {
			// Because this return is in finally, its value is the result even after a caught
			// exception, and an empty string reaches onPostExecute as non-null.
			return res;
		}
	}

	@Override public void onPostExecute(String res) {
		try {
			if (res == null)
				Log.write(activity, "ChangeStatusAsyncTask res: NULL");
			else
				Log.write(activity, "ChangeStatusAsyncTask res : " + res);

			activity.onPostExecuteChangeStatus(res, service, status, inSitu, km);

            // The flag is cleared before the result checks, so it is reset whether the change
            // succeeded or failed.
            service.isAutoLocating = false;
            if (res == null) {
                Utils.showToast(activity.getApplicationContext(), R.string.error_cambio_estado);
            } else if (service.isLocated() && service.isLlegadaAutomaticaLda()) {
                service.tipoLlegadaPercanceLDA = null;
                Utils.showToast(activity.getApplicationContext(), R.string.avisoLlegadaAutomaticaLDA);

            }
        } catch (Exception ex) {
			try{
				Log.write(activity, "Error al cambiar de estado: " + ex.toString());
                Utils.showToast(activity.getApplicationContext(), R.string.error_cambio_estado);
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}
}
