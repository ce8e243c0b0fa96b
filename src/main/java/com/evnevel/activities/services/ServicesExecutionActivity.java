/*
 * Shows the service-control web login inside this activity instead of an external browser, with
 * JavaScript enabled for the page.
 */
package com.evnevel.activities.services;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

/**
 * Shows the service-control login in a WebView. The progress dialog shown while it loads is
 * dismissed when a page finishes loading.
 */
public class ServicesExecutionActivity extends EfiActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this WebView and returning true keeps followed links inside
                // the app instead of handing them to a browser.
                view.loadUrl(url);

                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This can run once for each page or redirect that finishes, so the dialog may be
                // dismissed more than once.
                getProgressDialog().dismiss();
            }


        });
        String url = "https://frontend.roadside.example/assist/controlServicios/login.html";
        // Shown before loading starts, so it covers the time until the first page finishes.
        getProgressDialog().show();
        mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isSvcAc() {
        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_services_execution;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
