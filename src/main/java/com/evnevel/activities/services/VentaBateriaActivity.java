/*
 * Shows the battery-sale web page for the current service inside a WebView. onCreate starts
 * TaskGetSessionId, which asks the web service for a session in the background. The page loads
 * only when a non-empty String comes back. cargarWebView appends the session and service id as
 * query parameters and installs the clients. The page's file-chooser results come back through
 * onActivityResult to the same chrome client.
 */
package com.evnevel.activities.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.widgets.EfiWebChromeClient;
import com.evnevel.utils.widgets.EfiWebViewClient;

import evnevel.com.R;

public class VentaBateriaActivity extends EfiActivity {


    private WebView webView;
    private EfiWebChromeClient webChromeClient;
    private ProgressBar progressBar;

    private static final String URL_VAR_SESSION = "session_id";
    private static final String URL_VAR_SERVICE = "service_id";

    public static final String CONDICION_BATERIA_SI = "SI_BAT";
    public static final String CONDICION_BATERIA_NO = "NO_BAT";
    public static final String CONDICION_BATERIA_AVERIA = "AVERIA_BAT";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new TaskGetSessionId().execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is forwarded. webChromeClient stays null until cargarWebView has
        // run, so an earlier result throws and is merely logged.
        if (requestCode == 1) {
            try {
                webChromeClient.onFileChooserResult(requestCode, resultCode, intent);
            }
            catch (Exception ex) {
                Log.e("errrr", ex.toString());
            }
        }
    }

    private void cargarWebView(final String sessionId) {

        progressBar = (ProgressBar) findViewById(R.id.progressBarBat);
        // The spinner is hidden and the WebView shown before the null checks, so with no business
        // or no current service the view stays visible but blank.
        progressBar.setVisibility(View.GONE);

        // The webview for displaying the battery sale page.
        webView = (WebView) findViewById(R.id.webViewVentaBateria);
        webView.setVisibility(View.VISIBLE);

        if (Global.business() == null)
            return ;
        if (Global.business().currentService == null)
            return;

        String url_servicio_venta_bateria = getString(R.string.urlServicioVentaBateria);

        int service_id = Global.business().currentService.id;
        // With session "abc" and service 42 this yields base?session_id=abc&service_id=42.
        url_servicio_venta_bateria += "?" + URL_VAR_SESSION + "=" + sessionId;
        url_servicio_venta_bateria += "&" + URL_VAR_SERVICE + "=" + service_id;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new EfiWebViewClient());
        // Kept in a field so onActivityResult can hand file-chooser results back to it.
        webChromeClient = new EfiWebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(url_servicio_venta_bateria);
    }

    /**
     * Any exception leaves the result null, and onPostExecute then does nothing, so the page never
     * loads.
     */
    private class TaskGetSessionId extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] objects) {

            Object result = null;

            try {
                result = Global.ws().crearSession();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result){
            if (result == null)
                return;

            if (result instanceof String){
                String session = (String) result;
                // An empty session is treated like a failure and loads nothing.
                if (!session.isEmpty()) {
                    cargarWebView(session);
                }
            }
        }
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_venta_bateria;
    }
}
