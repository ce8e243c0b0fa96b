/*
 * Loads a tracking web page for the current service into a WebView with JavaScript enabled. The
 * connection-lost and frame callbacks are overridden with empty bodies, so this screen ignores
 * them.
 */
package com.evnevel.activities.services;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

public class FinalizeRaceActivity extends EfiActivity {

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_finalize_race;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebView wvFinalizeRace = (WebView) findViewById(R.id.webView1);
		WebSettings ws = wvFinalizeRace.getSettings();
		ws.setJavaScriptEnabled(true);
		
		// The service number is read once, at creation, so a later change to the current service
		// does not reload the page.
		wvFinalizeRace.loadUrl("http://app.tracking.example/RACE/ServiceListActivity/" + Global.business().currentService.number + "/?token=");
		
	}

	@Override
	public void OnEvneVelConnectionLost(EfiEvent efiEvent) {

	}

	@Override
	public void OnFrameFailed() {

	}

	@Override
	public void OnFrameSent() {

	}

	@Override
	public void OnFrameStart() {

	}

}
