/*
 * Shows a renting record image in a WebView and lets the user forward it by email once the service
 * status allows it. onCreate reads the image file name from the launching intent. onResume
 * rebuilds the page each time, keeping the view and email button hidden behind a progress dialog
 * until loading finishes. The email handler checks the record type against the shared service
 * status before passing the same file name to the email screen.
 */
package com.evnevel.activities.eficarset;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.business.eficarset.CarsetService;

import evnevel.com.R;

public class ActaRentingActivity extends EfiActivity {

    private WebView webView;
    private String imageFileName;
    private Button emailButton;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.webViewActa);
        emailButton = (Button) findViewById(R.id.emailActaButton);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Espere un momento...");
        progressDialog.setCancelable(false);

        Intent intentMain = getIntent();
        // If the extra is absent this stays null, and the page then gets the text null as its
        // image source.
        imageFileName = intentMain.getStringExtra("ActaImageFile");
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.clearHistory();
        webView = (WebView) findViewById(R.id.webViewActa);

        // Runs on every resume, so the image reloads and the dialog shows again each time the
        // activity returns.
        configWebView();
    }

    private void configWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Together with the disabled app cache, this makes each load read the image file again.
        webView.clearCache(true);

        // Stays hidden until onPageFinished; the dialog is not cancelable, so the user waits for
        // the page.
        webView.setVisibility(View.GONE);
        emailButton.setVisibility(View.GONE);
        progressDialog.show();

        String newHtml = "<html><head></head><body><img src='" + imageFileName + "'/></body></html>";
        webView.loadDataWithBaseURL(null, newHtml, "text/html", "utf-8", "about:blank");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this view rather than in an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
                emailButton.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        });
    }

    public void onClickEmailActaRenting(View view) {
        boolean bRecogida = false;
        boolean bEntrega = false;
        CarsetService service = Global.business().carsetService;
        String status = service.status;

        String tipoActa = service.getTipoActaRenting();

        // ACTA_RECOGIDA may be sent at START or END, ACTA_ENTREGA only at END; for example
        // ACTA_ENTREGA at START gives the toast, as does any other type.
        if (tipoActa.equals("ACTA_RECOGIDA")) {
            if (status.equals("START") || status.equals("END"))
                bRecogida = true;
        }
        else {
            if (tipoActa.equals("ACTA_ENTREGA"))
                if (status.equals("END"))
                    bEntrega = true;
        }

        if (bRecogida || bEntrega) {
            // The report kind goes into shared business state, while the file name travels as the
            // partePdfFile extra.
            Global.business().reportToSend = InsertEmailActivity.ReportType.CARSET_ACTA_RENTING;
            Intent intent = new Intent(this, InsertEmailActivity.class);
            Bundle extras = new Bundle();

            intent.removeExtra("partePdfFile");
            extras.putString("partePdfFile", imageFileName);

            intent.putExtras(extras);
            startActivity(intent);
        }
        else
            Toast.makeText(this, "No puedes enviar el parte hasta que cambies de estado", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_carset_acta_renting;
    }
}
