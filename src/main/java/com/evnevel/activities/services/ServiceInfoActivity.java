package com.evnevel.activities.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CBase;
import com.evnevel.business.CService;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;
import com.google.gson.Gson;

import evnevel.com.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ServiceInfoActivity extends EfiActivity implements
		TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {

	private boolean dateTimeEdited = false;

	private CBase base = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		dateTimeEdited = false;

		checkServiceTitle();

		WebView wv = (WebView) findViewById(R.id.webView1);
		wv.getSettings().setJavaScriptEnabled(true);

		Gson gson = new Gson();

		if (null == Global.business())
			return;
		if (null == Global.business().currentService)
			return;

		base = new CBase();

		CService serv = Global.business().currentService;
		if (serv.idBase > 0 && Global.business().getBases().containsKey(serv.idBase))
			base = Global.business().getBases().get(serv.idBase);
		
		String jsonServ = gson.toJson(serv);
		String jsonBase = gson.toJson(base);

		String data = loadHTMLFromAsset("service.html");

		jsonServ = jsonServ.replace("\\", "\\\\");
		jsonServ = jsonServ.replace("\"", "\\\"");
		jsonServ = jsonServ.replace("\\\\u0027", "'");
		jsonBase = jsonBase.replace("\\", "\\\\");
		jsonBase = jsonBase.replace("\"", "\\\"");

		data = data.replace("JSON_DATOS_SERVICIO", jsonServ);
		data = data.replace("JSON_DATOS_BASE", jsonBase);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean consumed = false;

				if (!(url.startsWith("http:") || url.startsWith("https:"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					consumed = true;
				}

				return consumed;
			}
		});

		wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html",
				"UTF-8", null);

		TimePicker tp = (TimePicker) findViewById(R.id.timePicker1);
		DatePicker dp = (DatePicker) findViewById(R.id.datePicker1);
		TextView text = (TextView) findViewById(R.id.listViewRowText211);

		if (Global.business().currentService.deferred.toUpperCase().equals(
				"DIFERIDO")) {
			dp.setVisibility(View.VISIBLE);
			tp.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);

			tp.setOnTimeChangedListener(this);
			tp.setIs24HourView(true);
			
			if (Global.business().currentService.adviceDateTime == null
					|| Global.business().currentService.adviceDateTime.equals(""))
				Global.business().currentService.adviceDateTime = EfiDate.formatDateTime(EfiDate.getNow());

			int year = 0;
			int month = 0;
			int day = 0;

			try {

				tp.setCurrentHour(EfiDate.getDateTimePart(
						Global.business().currentService.adviceDateTime, 3));
				tp.setCurrentMinute(EfiDate.getDateTimePart(
						Global.business().currentService.adviceDateTime, 4));
			} catch (Exception e) {

				Log.write(this, e);
			}

			try {
				year = EfiDate.getDateTimePart(
						Global.business().currentService.adviceDateTime, 0);

				month = EfiDate.getDateTimePart(
						Global.business().currentService.adviceDateTime, 1);

				day = EfiDate.getDateTimePart(
						Global.business().currentService.adviceDateTime, 2);

			} catch (Exception e) {

				Log.write(this, e);
			}

			if (year < 1900)
				year += 1900;

			dp.init(year, month, day, this);
		} else {
			text.setVisibility(View.INVISIBLE);
			tp.setVisibility(View.INVISIBLE);
			dp.setVisibility(View.INVISIBLE);
		}
		
		comprobarLayoutVentaBateria();
	}

	private void comprobarLayoutVentaBateria() {
		LinearLayout ll_aviso = (LinearLayout) findViewById(R.id.LinearLayoutAvisoVentaBateria);
		String condicionMostrarLabel = ServiceStatusActivity.condicionMostrarVentaBateria();
		
		if (condicionMostrarLabel.equals(VentaBateriaActivity.CONDICION_BATERIA_SI)){
			ll_aviso.setVisibility(View.VISIBLE);
		} else {
			ll_aviso.setVisibility(View.GONE);
		}
	}
	
	private String loadHTMLFromAsset(String filename) {
		String result = null;

		try {
			InputStream is = this.getAssets().open(filename);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			result = new String(buffer, "UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		dateTimeEdited = true;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		dateTimeEdited = true;
	}

	public void onClickReturn(View view) {

		if (dateTimeEdited)
			saveAdviceDateTime();

		super.onClickReturn();
	}

	private void saveAdviceDateTime() {

		String result = "";

		DatePicker dp = (DatePicker) findViewById(R.id.datePicker1);
		int year = dp.getYear();
		int month = dp.getMonth() + 1;
		int day = dp.getDayOfMonth();

		TimePicker tp = (TimePicker) findViewById(R.id.timePicker1);

		int hour = tp.getCurrentHour();
		int minute = tp.getCurrentMinute();

		if (year > 1900)
			year -= 1900;

		Date a = new Date(year, month - 1, day, hour, minute, 0);

		result = EfiDate.formatDateTime(a);

		if (null == Global.business())
			return;
		if (null == Global.business().currentService)
			return;

		Global.business().currentService.adviceDateTime = result;

		try {
			Global.business().updateService(Global.business().currentService);

		} catch (Exception eExp) {

			Log.write(this, eExp);
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_service_info;
	}

	public void onClickDestine(View view) {
		startActivity(new Intent(this, ServiceDestineInfoActivity.class));
	}
}
