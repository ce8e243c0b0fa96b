package com.evnevel.activities.eficarset;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.eficarset.tasks.CheckParteCarsetTask;
import com.evnevel.activities.services.ResendServiceActivity;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.business.eficarset.Hito;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Fragmento con la información general del servicio
 */
public class CarsetInfoFragment extends CarsetFragment implements View.OnClickListener {

    private Button rejectButton;
    private Button acceptButton;
    private ImageView btnCarsetManualPictures;
    private Button recogerButton;
    private Button entregarButton;

    private CarsetMainViewPager viewPager;

    private WebView webView;
    private ProgressDialog progressDialog;

    //HTML
    private String baseUrl;
    private String baseHtml;

    private boolean firstLoad;

    private String statusBack;

    //Constructor por defecto, el que usa el sistema al recrear el fragmento
    public CarsetInfoFragment(){
        firstLoad = true;
    }

    //Constructor
    public CarsetInfoFragment(CarsetMainViewPager viewPager) {
        this.viewPager = viewPager;
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_carset_info_new, container, false);

        acceptButton = (Button)rootView.findViewById(R.id.btnAccept);
        rejectButton = (Button)rootView.findViewById(R.id.btnReject);
        recogerButton = (Button)rootView.findViewById(R.id.btnRecogido);
        entregarButton = (Button)rootView.findViewById(R.id.btnEntregado);
        btnCarsetManualPictures = (ImageView) rootView.findViewById(R.id.btnCarsetManualPictures);

        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        recogerButton.setOnClickListener(this);
        entregarButton.setOnClickListener(this);
        btnCarsetManualPictures.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.carsetInfoProgressBar);

        // A fragment the system recreated has no pager yet; it is the activity's.
        if (viewPager == null)
            viewPager = (CarsetMainViewPager) getActivity().findViewById(R.id.carsetMainViewPager);

        webView = (WebView) rootView.findViewById(R.id.webViewCarset);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        baseUrl = "file:///android_asset/";
        baseHtml = loadHTMLFromAsset("service_carset.html");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setVisibility(View.INVISIBLE);
        recogerButton.setVisibility(View.GONE);
        entregarButton.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Espere un momento...");
        progressDialog.setCancelable(false);

        if (firstLoad) {
            firstLoad = false;
            update();
        }

        if (Global.business().carsetService != null && Global.business().carsetService.isManualService()) {
            btnCarsetManualPictures.setVisibility(View.VISIBLE);
        }
        else {
            btnCarsetManualPictures.setVisibility(View.GONE);
        }

        return rootView;
    }

    private boolean checkEstadoParte() {
        boolean bParteRecogido = false;
        boolean bParteEntregado = false;
        boolean bNoRecogidoEntregado = false;

        if (getService().status.equals("ACCEPTED") && getService().isParteRecogidoHecho())
            bParteRecogido = true;

        if (getService().status.equals("START") && getService().isParteEntregadoHecho())
            bParteEntregado = true;

        if (!getService().status.equals("ACCEPTED") && !getService().status.equals("START"))
            bNoRecogidoEntregado = true;

        return getService().manual == 1 || bParteRecogido || bParteEntregado || bNoRecogidoEntregado;
    }

    private void cargarServicio(String strJSONService) {
        strJSONService = strJSONService.replace("\\u0027", "'");
        strJSONService = toJavaScriptString(strJSONService);
        String newHtml = baseHtml.replace("JSON_DATOS_SERVICIO", strJSONService);
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL(baseUrl, newHtml, "text/html", "UTF-8", null);
    }

    private static String toJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    private String loadHTMLFromAsset(String filePath) {
        String msgHTML = null;
        InputStream iStream = null;

        try {
            iStream = getActivity().getAssets().open(filePath);
            int size = iStream.available();
            byte[] buffer = new byte[size];
            iStream.read(buffer);
            iStream.close();
            msgHTML = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return msgHTML;
    }

    @Override
    public void onClick(View view) {
        if (view == acceptButton)
            onClickAccept(view);

        else if (view == rejectButton)
            onClickReject(view);

        else if (view == recogerButton)
            onClickRecoger(view);

        else if (view ==  entregarButton)
            onClickEntregar(view);

        else if (view == btnCarsetManualPictures){
            Intent intentMain = new Intent(getActivity(), CarsetPicturesActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("carset", true);
            intentMain.putExtras(extras);
            startActivity(intentMain);
        }
    }

    @Override
    protected void update()
    {
        if (Global.business().carsetService != null)
            new CheckParteCarsetTask(this).execute();
    }

    private void updateStatusHtmlLabel() {
        if (webView != null) {
            String updateHTML = "$('#status').text(translateStatus('" + getService().status + "'));";
            webView.loadUrl("javascript:" + updateHTML);
        }
    }

    public void onClickAccept(View view) {
        acceptOrRejectService("ACCEPTED");
    }

    public void onClickReject(View view) {
        acceptOrRejectService("REJECTED");
    }

    private void resendService() {
        Intent intent = new Intent(getActivity(), ResendServiceActivity.class);
        startActivity(intent);
    }

    public void acceptOrRejectService(String status) {
        try {
            rejectButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            progressDialog.show();

            statusBack = getService().status;
            getService().status = status;
            Global.business().setCarsetServiceJSON(Json.serialize(getService()));

            executeAsyncTask(new TaskAcceptOrRejectService());
        }
        catch (Exception ex) {
            Log.write(getActivity(), ex);
        }
    }

    public void onClickRecoger(View view) {
       onClickStatus();
    }

    public void onClickEntregar(View view) {
       onClickStatus();
    }

    private void onClickStatus() {
        try {
            boolean cambio = true;

            if (getService().manual == 0) {
                cambio = false;

                if (!checkEstadoParte()) {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.estado_incorrecto_parte), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    int numFotos = getService().getNumFotosObligatorias();

                    if (Image.getCarsetServiceImagePaths(getService().id, getService().getImageStatePrefix()).size() < numFotos) {
                        int idTextoFotos = R.string.aviso_fotos_carset_15;

                        if (numFotos == 7)
                            idTextoFotos = R.string.aviso_fotos_carset_7;

                        Toast toast = Toast.makeText(getActivity(), getActivity().getString(idTextoFotos), Toast.LENGTH_LONG);
                        toast.show();
                    } else
                        cambio = true;
                }
            }

            if (cambio) {
                recogerButton.setVisibility(View.GONE);
                entregarButton.setVisibility(View.GONE);

                String newStatus = "";
                if (getService().status.equals("ACCEPTED"))
                    newStatus = "START";
                else if (getService().status.equals("START"))
                    newStatus = "END";

                Log.write(getContext(), "Click cambio estado CARSET => " + getService().id + " " + newStatus);

                statusBack = getService().status;
                getService().status = newStatus;

                String universalDate = EfiDate.dateToUniversal(new Date());

                if (newStatus.equals("START")) {
                    getService().dateInit = universalDate;
                } else if (newStatus.equals("END"))
                    getService().dateEnd = universalDate;

                Global.business().setCarsetServiceJSON(Json.serialize(getService()));
                executeAsyncTask(new TaskUpdateService());
            }
        }
        catch (Exception ex) {
            Log.write(getActivity(), ex);
        }
    }

    private void executeAsyncTask(AsyncTask task) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute();
            }
        }
        catch (Exception ex) {
            Log.write(getActivity(), "Error en executeAsyncTask...");
        }
    }

    public void showStatusButton(String strStatus) {
        showStatusButtonAux(strStatus);
        cargarServicio(Global.business().carsetServiceJSON);
    }

    public void showStatusButtonAux(String strStatus) {
        if (("".equals(strStatus)) || (strStatus.equals("END")) || (strStatus.equals("REJECTED")) || (strStatus.equals("PENDANT_CLIENT"))) {
            recogerButton.setVisibility(View.GONE);
            entregarButton.setVisibility(View.GONE);
        }

        if (strStatus.equals("PENDANT")) {
                acceptButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
                recogerButton.setVisibility(View.GONE);
                entregarButton.setVisibility(View.GONE);
            }
        else
        if (strStatus.equals("START")) {
                recogerButton.setVisibility(View.GONE);
                entregarButton.setVisibility(View.VISIBLE);
            }
        else
        if (strStatus.equals("ACCEPTED")) {
            recogerButton.setVisibility(View.VISIBLE);
            entregarButton.setVisibility(View.GONE);
        }

    }

    // Callbacks ParteFragment

    @Override
    public void onPreParteUpdate() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onParteUpdate() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        showStatusButton(getService().status);
    }

    private CarsetService getService() {
        return Global.business().carsetService;
    }
    private String getServiceJSON() {
        return Global.business().carsetServiceJSON;
    }

    private class TaskAcceptOrRejectService extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... params) {
            try {
                String sessionId = Global.instance.ws().crearSession();
                String servicio = Global.business().carsetServiceJSON;
                // The call answers "" when the server refuses it or cannot be reached.
                if (Global.instance.ws().acceptOrRejectServiceCarset(servicio, getService().id, sessionId).isEmpty())
                    return false;

                return true;

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        protected void onPostExecute(Boolean resultado) {
            progressDialog.dismiss();
            webView.setVisibility(View.VISIBLE);

            if (resultado) {
                if (getService().status.equals("ACCEPTED")) {
                    getService().status = "PENDANT_CLIENT";
                    Utils.showMessage(getActivity(), getString(R.string.servicio_carset_aceptado), "EvneVel");
                }
                else if (getService().status.equals("REJECTED")) {
                    Utils.showMessage(getActivity(), getString(R.string.servicio_carset_rechazado), "EvneVel");
                }

                updateStatusHtmlLabel();
                viewPager.getParteFragment().update();
            } else {
                Utils.showMessage(getActivity(), "Hubo un error en el servidor", "Inténtelo más tarde");

                getService().status = statusBack;
                Global.business().setCarsetServiceJSON(Json.serialize(getService()));
                showStatusButtonAux(getService().status);
            }
        }
    }

    private class TaskUpdateService extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            progressDialog.show();
        }
        protected Boolean doInBackground(Void... params) {
            try {
                // The call answers "" when the server refuses it or cannot be reached.
                if (Global.instance.ws().updateServiceCarset(getServiceJSON(), getService().id, getService().status).isEmpty())
                    return false;
                checkCarsetPicturesHitoStatus();
                return true;

            } catch (Exception ex) {
                Log.write(getContext(), "Error cambio estado Carset: " + ex.toString());
                ex.printStackTrace();
                return false;
            }
        }

        private void checkCarsetPicturesHitoStatus() throws Exception {
                Hito[] hitos = (Hito[]) Json.deserialize(Global.ws().getServiceCarsetHistoric(getService().id), Hito[].class);

                if (hitos == null)
                    return;

                for (Hito hito : hitos) {
                    for (CarsetPicture carsetPicture : Global.business().localDB.pendientCarsetPictures.selectAll()) {
                        if (carsetPicture.idHistorico == -1 && carsetPicture.hitoStatus != null)  {
                            if (carsetPicture.hitoStatus.equals(hito.name)) {
                                carsetPicture.idHistorico = hito.id_historico;
                                carsetPicture.save();
                            }
                        }
                    }
                }
        }

        protected void onPostExecute(Boolean resultado) {
            progressDialog.dismiss();

            if (resultado) {
                Log.write(getContext(), "Cambio estado CARSET OK => " + getService().id);
                updateStatusHtmlLabel();
            } else {
                getService().status = statusBack;
                Utils.showMessage(getActivity(), "Hubo un error en el servidor", "Inténtelo más tarde");
                Global.business().setCarsetServiceJSON(Json.serialize(getService()));
            }

            showStatusButtonAux(getService().status);
        }
    }

}
