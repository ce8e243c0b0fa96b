/*
 * Shows a timetable web page with JavaScript enabled. The device ID from Global.business() is
 * inserted unchanged by String.format as the final path segment of the page address.
 */
package com.evnevel.activities.configuration;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

public class TimeTableActivity extends EfiActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebView myWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String imei =  Global.business().getDeviceId();
		// The ID is not encoded, so it must already be valid in a URL path.
		myWebView.loadUrl(String.format ("https://timetable.example/rechazoAutomatico/#/inicio/ticket/\"\"/code/\"\"/imei/%s", imei));
	}

	@Override
	protected boolean isSvcAc() { 
		return true;
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_timetable;
	}

}
