/*
 * Shows the closing page for an AXA Spain service in a WebView. On every resume it shows a
 * progress dialog and asks the web service for a session token in the background. It then loads
 * the frontend "/cerrarAxa/" page with the service's tipoPoliza as registro and the token
 * attached. A failed token request yields an empty token, and the page still loads.
 */
package com.evnevel.activities.services.axa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

public class FinalizeAxaSpainActivity extends EfiActivity {

    /**
     * This is built once, when the class is first loaded, from the host in the server
     * configuration.
     */
    private final static String URL_FINALIZE_AXA_SPAIN = Global.serverConfig().HOST_FRONTEND + "/cerrarAxa/";

    /**
     * The frame and connection callbacks do nothing on this screen.
     */
    @Override
    public void OnFrameStart() {

    }

    @Override
    public void OnFrameSent() {

    }

    @Override
    public void OnFrameFailed() {

    }

    @Override
    public void OnEvneVelConnectionLost(EfiActivity.EfiEvent event) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getProgressDialog().show();
        // Because this runs in onResume, every return to the screen requests a new token and
        // reloads the page.
        new TaskGetToken().execute(new Void[]{});
    }

    private class TaskGetToken extends AsyncTask<Void, String, String> {
        protected String doInBackground(Void... results) {
            try {
                return Global.ws().crearSession();
            } catch (Exception ex) {
                Log.write(getThis(), "EFI-ERROR: (ws_get_session): " + ex.toString());
                return "";
            }
        }

        protected void onPostExecute(String result) {
            // If the activity is no longer active, the result is dropped before anything else
            // runs, so the progress dialog is not dismissed here.
            if (!isActive()) return;
            getProgressDialog().dismiss();
            WebView webview = (WebView) findViewById(R.id.webView1);
            webview.getSettings().setJavaScriptEnabled(true);
            // The registro parameter is filled from tipoPoliza and concatenated into the URL as it
            // is, with the token appended after it.
            String nro_registro = Global.business().currentService.tipoPoliza;
            webview.loadUrl(URL_FINALIZE_AXA_SPAIN + "?registro=" + nro_registro + "&token=" + result);
        }
    }

    protected int getLayoutResource() {
        return R.layout.activity_finalize_race;
    }
}
