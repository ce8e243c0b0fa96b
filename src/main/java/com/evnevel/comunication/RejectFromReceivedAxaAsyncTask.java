package com.evnevel.comunication;

import android.os.AsyncTask;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

//Task Asincrona para rechazar un servicio recibido de Axa
public class RejectFromReceivedAxaAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Runs the rejection of a received Axa service off the UI thread; the service is dropped
     * locally whatever the server answers.
     */
    private EfiActivity activity;
    private CService service;
    private ServiceState status;
    private String motivo;

    public RejectFromReceivedAxaAsyncTask(EfiActivity activity, CService service, ServiceState status, String motivo) {
        this.activity = activity;
        this.service = service;
        this.status = status;
        this.motivo = motivo;
    }

    @Override
    protected void onPreExecute() {
        activity.onPreExecuteChangeStatus();
    }

    /**
     * A call that throws gives a null result, which onPostExecute reports as an error. A
     * "POST OK" reply is replaced by "RechazadoGruistaAxa" before it reaches onPostExecute.
     */
    @Override
    protected String doInBackground(Void... arg) {
        String result = "";

        try {
            result = Global.ws().rejectFromReceivedAxa(service.id, motivo);

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {

            if (result != null && result.equals("POST OK")) {
                result = "RechazadoGruistaAxa";
            }
            return result;
        }
    }

    /**
     * The error toast here appears when the web service returned null or the call failed.
     */
    @Override
    public void onPostExecute(String result){

        try {
            Global.business().deleteService(service.id);

            service.state = ServiceState.rejected.getValue();
            activity.onPostExecuteChangeStatus(result,service,status, 0,0);

            if (result == null) {
                Utils.showToast(activity.getApplicationContext(), R.string.error_cambio_estado);
            }
        } catch (Exception e) {
            try {

                Log.write(activity,"Error al cambiar de estado: " + e.toString());
                Utils.showToast(activity.getApplicationContext(), R.string.error_cambio_estado);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
