/*
 * Shows the pickup or delivery report ("parte") of the current order in a WebView. The report is
 * either shown read-only from the order's stored report value, or downloaded as a blank form with
 * the order JSON injected into it. onResume chooses the mode from the "carsetTipoParte" intent
 * extra, and the order JSON comes from the local cached copy when there is one, otherwise from
 * global business state. Accepting runs the page's caller() script, sends its result to the web
 * service in the background and shows the HTML that comes back. The email button downloads the
 * report PDF listed in the order's history, and onStop saves the page's order JSON before
 * returning.
 */
package com.evnevel.activities.eficarset;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.business.eficarset.CarsetDBJson;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.business.eficarset.Hito;
import com.evnevel.business.eficarset.OrderHistoryFile;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ParteFormActivity extends EfiActivity {

    /**
     * Not cancelable, so the user cannot act while a load or send runs; it is dismissed by
     * onPageFinished, handleHtmlContent, the error paths and the task callbacks.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    private Button aceptarButton;
    private Button emailButton;
    /**
     * Order JSON put into the blank form; onResume prefers the copy saved in the local database
     * over the global one.
     */
    private String json;
    /**
     * Intent extra value; "RECOGIDA" and "ENTREGA" pick the report, any other value falls through
     * to the blank form, and a missing extra makes each equals call throw.
     */
    private String tipoMov;
    /**
     * True while a stored report is shown, so onPageFinished shows the email button instead of
     * accept.
     */
    private boolean modoLectura;
    /**
     * Set after a successful send so the result page gets the email button; reset on every
     * onResume.
     */
    private boolean hideAceptarbutton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Espere un momento...");
        progressDialog.setCancelable(false);
        aceptarButton = findViewById(R.id.btnAceptarParteCarset);
        emailButton = findViewById(R.id.emailButton);
        webView = (WebView) findViewById(R.id.webViewParte);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no global JSON only a toast is shown; the rest of onResume still runs and json
        // keeps its earlier value.
        if (Global.business().carsetServiceJSON == null)
            mostrarErrorUrlParte();
        else {
            int orderid = Global.business().carsetService.id;
            try {
                // onStop writes this local copy, so edits made on the form survive leaving and
                // coming back.
                CarsetDBJson dbservice =  Global.business().localDB.carsetJson.select(orderid);

                if (dbservice != null)
                    this.json = dbservice.json;
                else
                    this.json = Global.business().carsetServiceJSON;
            }
            catch (Exception e) {
                // A database failure is not fatal: the global JSON is used and a warning is
                // logged.
                this.json = Global.business().carsetServiceJSON;
                Log.write(this, "(Warning) cargando servicio carset db: " + e.toString());
            }
        }

        this.hideAceptarbutton = false;

        webView.clearHistory();
        webView = (WebView) findViewById(R.id.webViewParte);
        // Everything stays hidden behind the progress dialog until onPageFinished decides what to
        // show.
        webView.setVisibility(View.INVISIBLE);
        progressDialog.show();
        aceptarButton.setVisibility(View.INVISIBLE);
        emailButton.setVisibility(View.GONE);

        Intent intent = getIntent();
        tipoMov = intent.getStringExtra("carsetTipoParte");
        String parteUrl;
        String showTitle;

        // For example "RECOGIDA" reads parteRecogido and sets the title "Parte de recogida";
        // "ENTREGA" does the same with parteEntregado.
        if (tipoMov.equals("RECOGIDA")) {
            parteUrl = Global.business().carsetService.parteRecogido;
            showTitle = "Parte de recogida";
        }
        else if (tipoMov.equals("ENTREGA")) {
            parteUrl = Global.business().carsetService.parteEntregado;
            showTitle = "Parte de entrega";
        }
        else {
            parteUrl = "";
            showTitle = "Parte";
        }

        getSupportActionBar().setTitle(showTitle);
        getSupportActionBar().setSubtitle("Expediente " + Global.business().carsetService.number);

        // A null or empty report value means the report is not filled yet, so the blank form is
        // loaded; otherwise it is shown read-only.
        if (parteUrl == null || parteUrl.isEmpty()) {
            mostrarParteSinRellenar();
        }
        else {
            mostrarParteModoLectura(parteUrl);
        }
    }

    /**
     * The local JSON copy is deleted first because the report is already filled; a failed delete
     * is only logged.
     */
    private void mostrarParteModoLectura(String url) {
        try {
            Global.business().localDB.carsetJson.delete(Global.business().carsetService.id);
        }
        catch (Exception e) {
            Log.write(this, "Error borrando carset db: " + e.toString());
        }

        this.modoLectura = true;
        this.aceptarButton.setVisibility(View.INVISIBLE);

        this.configWebView(replaceTitle(url));
    }

    /**
     * The form HTML is fetched on a background task, since Android does not allow network calls on
     * the main thread; the dialog stays up until handleHtmlContent or the error toast.
     */
    private void mostrarParteSinRellenar() {
        this.modoLectura = false;
        String parteUrl = getString(R.string.urlFormularioParteCarset);

        webView.setVisibility(View.GONE);
        progressDialog.show();

        new GetHTMLContentTask().execute(parteUrl);
    }

    private class GetHTMLContentTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            try {
                // Any exception becomes null, which onPostExecute turns into the error toast.
                return getContentFromUrl(url[0]);
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String htmlContent) {
            if (htmlContent == null) {
                progressDialog.dismiss();
                mostrarErrorUrlParte();
            }
            else
                handleHtmlContent(htmlContent);
        }
    }

    /**
     * Reads the whole body as UTF-8 line by line and appends "\n" after each line, so "a\r\nb"
     * becomes "a\nb\n". Blocks, so it must run off the main thread.
     */
    private String getContentFromUrl(String url) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(new HttpGet(url));
        final InputStream content = response.getEntity().getContent();
        final BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "UTF-8"));
        String s = "";
        StringBuilder sb = new StringBuilder();
        while ((s = buffer.readLine()) != null) {
            sb.append(s + "\n");
        }
        String htmlContent = sb.toString();
        content.close();
        return htmlContent;
    }

    private void configWebView(String htmlContent) {
        WebSettings settings = webView.getSettings();
        // JavaScript is required: the page provides caller() and getOrderJson(), which this
        // activity evaluates.
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        webView.clearCache(true);
        webView.setVisibility(View.GONE);
        this.aceptarButton.setVisibility(View.GONE);
        progressDialog.show();
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", "about:blank");

        webView.setWebViewClient(new WebViewClient() {
            // Links open inside this same WebView instead of an external browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                webView.setVisibility(View.VISIBLE);
                // Initial scale 1 with overview mode and wide viewport fits the page to the screen
                // width.
                webView.setInitialScale(1);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                // Read-only or already-sent pages offer email; a fresh form offers accept.
                if (modoLectura || hideAceptarbutton) {
                    aceptarButton.setVisibility(View.GONE);
                    emailButton.setVisibility(View.VISIBLE);
                }
                else
                    aceptarButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Any text containing "/body" is taken as a usable page; otherwise the error toast is shown
     * and nothing is loaded.
     */
    private void handleHtmlContent(String htmlContent) {
        String content;
        progressDialog.dismiss();
        webView.setVisibility(View.VISIBLE);
        this.aceptarButton.setVisibility(View.VISIBLE);

        if(htmlContent.contains("/body")) {
            // Every "//[SCOPE.ORDER]" marker becomes a script assignment, e.g. json {"id":7} gives
            // $scope.order = {"id":7};. A null json gives $scope.order = null;.
            content = htmlContent.replace("//[SCOPE.ORDER]", "$scope.order = "+toScriptLiteral(this.json)+";");
            content = replaceTitle(content);
        }
        else
            content = null;

        if (content == null || content.contains("//[SCOPE.ORDER]"))
            mostrarErrorUrlParte();
        else
            configWebView(content);
    }

    private String replaceTitle(String content) {
        return content;
    }

    private static String toScriptLiteral(String json) {
        if (json == null)
            return null;
        return json.replace("<", "\\u003c")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void mostrarErrorUrlParte() {
        // Fallo al cargar el parte
        runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(ParteFormActivity.this, getString(R.string.load_url_parte_carset_error), Toast.LENGTH_LONG).show();
        }});
    }

    private void mostrarErrorFormularioParte() {
        // Called only from an evaluateJavascript callback, which already runs on the UI thread.
        Toast.makeText(ParteFormActivity.this, getString(R.string.load_url_parte_carset_error2), Toast.LENGTH_LONG).show();
    }

    public void onClickAceptarParteCarset(View v) {
        // The callback receives the script's return value JSON-encoded, so the text "null" means
        // caller() returned null or nothing and the form is treated as invalid.
        webView.evaluateJavascript("caller()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String resultado) {
                if (resultado.equals("null"))
                    mostrarErrorFormularioParte();
                else {
                    // Oculta botón y webview para mostrar la descarga
                    aceptarButton.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.GONE);

                    try {
                        int carset_id = Global.business().carsetService.id;
                        // The local JSON copy is dropped before sending; a failed delete is only
                        // logged and does not stop the send.
                        Global.business().localDB.carsetJson.delete(carset_id);
                    }
                    catch (Exception e) {
                        Log.write(getApplicationContext(), "Warning: Error eliminado carset json: " + e.toString());
                    }

                    progressDialog.show();
                    new SendParteCarsetTask().execute(resultado);
                }
            }
        });
    }

    /**
     * Runs on the SendParteCarsetTask background thread. The reply must be JSON with "status_code"
     * and "html": 200 returns the HTML, any other code or any exception (such as a reply that is
     * not JSON) shows the toast, logs and returns null.
     */
    private String sendParteFormResult(String resultado) {
        String id = "" + Global.business().carsetService.id;
        String tipo = this.tipoMov; // RECOGIDA / ENTREGA
        String html;

        // Envía el resultado del parte al WebService
        String respuesta = Global.ws().sendParteCarset(id, tipo, resultado);

        try {
            JSONObject parteCarset = new JSONObject(respuesta);
            int statusCode = parteCarset.getInt("status_code");

            if (statusCode == 200) {
                html = parteCarset.getString("html");
            }
            else {
                this.mostrarErrorUrlParte();
                html = null;
                Log.write(getThis(), "Error al enviar parte al WS: Parte Carset");
            }
        } catch (Exception e) {
            this.mostrarErrorUrlParte();
            html = null;
            android.util.Log.e("EFI-CARSET", e.toString());
            Log.write(getThis(), e.toString());
        }

        return html;
    }

    /**
     * RECOGIDA needs status START or END, ENTREGA needs END, and any other movement type never
     * passes; e.g. ENTREGA while the status is START only shows the toast.
     */
    public void onClickEmailParteCarset(View v) {
        progressDialog.show();
        String carsetEstado = Global.business().carsetService.status;
        boolean statusOk = false;

        if (tipoMov.equals("RECOGIDA")) {
            if (carsetEstado.equals("START") || carsetEstado.equals("END"))
                statusOk = true;
        }
        else if (tipoMov.equals("ENTREGA")) {
            if (carsetEstado.equals("END"))
                statusOk = true;
        }

        if (statusOk)
            new CreatePartePdfFileTask().execute();
        else {
            progressDialog.dismiss();
            Toast.makeText(this, "No puedes enviar el parte hasta que cambies de estado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes a blocking web-service call, so it runs inside createPartePdfFile on a background
     * thread. Returns null with no history, no matching milestone or no images, the first image
     * name containing "parte" when one exists, and "" otherwise.
     */
    public String getParteFilename() {
        Hito hitoInicio = null, hitoFin = null;

        // Obtiene los hitos del servicio del WebService
        String res = Global.ws().getServiceCarsetHistoric(Global.business().carsetService.id);
        Hito[] hitos = (Hito[]) Json.deserialize(res, Hito[].class);
        // Without a history there is no report file to find.
        if (hitos == null)
            return null;

        // Later milestones overwrite earlier ones, so the last START and the last END in the array
        // are kept.
        for (Hito hito : hitos) {
            if (hito.name.equals("START"))
                hitoInicio = hito;
            else if (hito.name.equals("END"))
                hitoFin = hito;
        }

        // A pickup report belongs to the START milestone, a delivery report to END.
        if (this.tipoMov.equals("RECOGIDA"))
            hitoFin = hitoInicio;

        // Obtiene la URL del parte
        if (hitoFin == null || hitoFin.imagenes == null)
            return null;
        else {
            for (OrderHistoryFile file : hitoFin.imagenes) {
                if (file.fileName.contains("parte"))
                    return file.fileName;
            }
        }

        return "";
    }

    /**
     * On success it sets reportToSend before starting InsertEmailActivity, passing the PDF's
     * absolute path in the "partePdfFile" extra.
     */
    public class CreatePartePdfFileTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... fileURL) {
            return createPartePdfFile();
        }

        @Override
        protected void onPostExecute(String outputFileName) {

            progressDialog.dismiss();

            if (outputFileName == null) {
                // Mostrar error (no fue posible crear el archivo del parte)
                Toast.makeText(ParteFormActivity.this, "No pudo enviarse el parte por email. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
            }
            else {
                Global.business().reportToSend = InsertEmailActivity.ReportType.CARSET_PART;
                Intent intent = new Intent(ParteFormActivity.this, InsertEmailActivity.class);
                Bundle extras = new Bundle();
                intent.removeExtra("partePdfFile");
                extras.putString("partePdfFile", outputFileName);
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    }

    /**
     * Downloads the report into EvneVel/partes on external storage, naming the file after the last
     * segment of its address.
     */
    private String createPartePdfFile() {

        // Reports are stored under EvneVel/partes on external storage.
        String sdcard = Environment.getExternalStorageDirectory()+"/EvneVel";
        String carsetFolder = "partes";
        String fileAddress = getParteFilename();
        String outputFilename = sdcard + "/" + carsetFolder;

        Log.write(this.getThis(), "CARSET ---> Generando parte en PDF: " + outputFilename);

        if (fileAddress == null) {
            Log.write(this.getThis(), "EFI_ERROR: no se pudo crear el archivo PDF (parte Carset)" );
            return null;
        }

        // Splits on runs of slashes, so "x/y//parte_1.pdf" gives ["x","y","parte_1.pdf"] and
        // "parte_1.pdf" is used as the file name.
        String[] dirs = fileAddress.split("/+");
        String fileName = dirs[dirs.length - 1];

        Log.write(this.getThis(), "CARSET ---> Parte PDF creado: " + fileName);

        int count;
        File f = null;

        try {
            checkCertificate();
            URL url = new URL(fileAddress);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setRequestProperty("Accept","*/*");
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            // Output stream to write content
            File folder = new File(outputFilename);

            // The folder is created on first use, along with any missing parents.
            if(!folder.exists()) {
                folder.mkdirs();
            }

            f = new File(outputFilename + File.separator + fileName);

            // An existing file with the same name is truncated and overwritten by the
            // FileOutputStream below.
            if (!f.exists())
                f.createNewFile();

            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(f);
            byte data[] = new byte[2024];

            // read returns -1 at end of stream, which ends the loop; each chunk writes only the
            // count bytes actually read.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }

            output.close();
        }
        catch (Exception e) {
            Log.write(getThis(), "EFI_ERROR Generando parte CARSET " + e.toString() );
            e.printStackTrace();
            // A failed or partial download is no report to send
            f = null;
        }

        // Sin archivo creado no hay parte que enviar
        return f == null ? null : f.getAbsolutePath();
    }

    private void checkCertificate() {
    }

    /**
     * Its single parameter is the caller() result string; its result is the HTML from
     * sendParteFormResult, or null.
     */
    private class SendParteCarsetTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            String resultado = (String) params[0];
            return sendParteFormResult(resultado);
        }

        @Override
        protected void onPostExecute(Object result) {
            String htmlContent = (String) result;

            aceptarButton.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

            // A failed send keeps the filled form and its accept button, so it can be sent again.
            if (htmlContent == null) {
                aceptarButton.setVisibility(View.VISIBLE);
                return;
            }

            hideAceptarbutton = true;
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", "about:blank");
        }
    }

    @Override
    public void onStop() {

        // evaluateJavascript returns at once, so super.onStop() runs before this callback saves
        // anything.
        webView.evaluateJavascript("getOrderJson()", new ValueCallback<String>() {
            public void onReceiveValue(String orderJson) {
                try {
                    CarsetService order = (CarsetService) Json.deserialize(orderJson, CarsetService.class);

                    // Conserva los servicios y observaciones actuales
                    order.services = Global.business().carsetService.services;
                    order.observaciones = Global.business().carsetService.observaciones;

                    CarsetDBJson orderDB = new CarsetDBJson(order);
                    // Saved locally so onResume can restore the edited order, then set as the
                    // global order and its serialized JSON.
                    orderDB.save();
                    Global.business().carsetService = order;
                    Global.business().setCarsetServiceJSON(Json.serialize(Global.business().carsetService));
                }
                catch (Exception e) {
                    Log.write(getApplicationContext(), "ParteFormActivity, onClickReturn: " + e.toString());
                }
                finally {
                    // In finally, so the screen returns even when the page's JSON cannot be read
                    // or saved.
                    ParteFormActivity.super.onClickReturn();
                }
            }
        });


        super.onStop();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_carset_parte_form;
    }
}
