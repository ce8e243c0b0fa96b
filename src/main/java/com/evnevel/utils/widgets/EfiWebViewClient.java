/*
 * Loads every navigated URL in the WebView that asked for it.
 */
package com.evnevel.utils.widgets;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link inside the same WebView instead of handing it to another app.
 */
public class EfiWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true tells the WebView that the URL was handled here.
        return true;
    }
}
