/*
 * Fetches the pickup and delivery reports for the current carset service and stores their HTML on
 * that service object. onPreExecute notifies the fragment on the UI thread, and doInBackground
 * makes two web-service calls in a fixed order. onPostExecute then parses each reply and calls
 * fragment.onParteUpdate, even when a reply failed.
 */
package com.evnevel.activities.eficarset.tasks;

import android.os.AsyncTask;

import com.evnevel.Global;
import com.evnevel.activities.eficarset.CarsetFragment;
import com.evnevel.utils.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CheckParteCarsetTask extends AsyncTask<String, Void, List<String>> {

    private CarsetFragment fragment;

    public CheckParteCarsetTask(CarsetFragment fragment){
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        fragment.onPreParteUpdate();
    }
    @Override
    protected List<String> doInBackground(String... params) {
        String idCarsetService = "" + Global.business().carsetService.id;
        List<String> resultados = new ArrayList<>();
        // RECOGIDA must stay at index 0 and ENTREGA at index 1, because onPostExecute reads the
        // results by position.
        resultados.add(Global.ws().checkParteCarset(idCarsetService,"RECOGIDA"));
        resultados.add(Global.ws().checkParteCarset(idCarsetService,"ENTREGA"));
        return resultados;
    }

    @Override
    protected void onPostExecute(List<String> resultados) {
        handleCheckParteTaskResult(resultados.get(0), "RECOGIDA");
        handleCheckParteTaskResult(resultados.get(1), "ENTREGA");
        fragment.onParteUpdate();
    }

    private void handleCheckParteTaskResult(String json, String tipo){
        try{
            // Any exception, such as null or malformed JSON or a missing key, falls to the catch
            // below and is only logged. An empty html leaves the previously stored report
            // unchanged.
            JSONObject result = new JSONObject(json);

            if(result.getInt("status_code") == 200){
                String html = result.getString("html");

                if(html != null && !html.isEmpty()){
                    if(tipo.equals("RECOGIDA")){
                        Global.business().carsetService.parteRecogido = html;
                    }
                    else if(tipo.equals("ENTREGA")){
                        Global.business().carsetService.parteEntregado = html;
                    }
                }

            }
            else{
                Log.write(fragment.getActivity(), "Error al enviar parte al WS: Parte Carset");
            }
        }
        catch (Exception e){
            Log.write(fragment.getActivity(), "Error al cargar Parte Carset " + e.toString());
        }
    }
}
