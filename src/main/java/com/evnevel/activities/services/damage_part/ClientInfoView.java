/*
 * Shows the current service's driver, vehicle and address data, and lets the driver's ID and the
 * mileage be edited until the damage report has been sent. It reuses CompanyInfoView's
 * constructors but overrides init, so its own layout is inflated instead of the company layout.
 * getDniConductor and getNombreConductor read back the values that the activity saves and puts
 * into the authorization texts.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;

import evnevel.com.R;

public class ClientInfoView extends CompanyInfoView
{
	public TextView driverNameTextView;
	public EditText driverDniEditText;
	public TextView brandTextView;
	public TextView modelTextView;
	public TextView plateTextView;
	public EditText kmEditText;
	public TextView direccionTextView;
	public TextView direccionDestinoTextView;
	
	public ClientInfoView(Context context) {super(context);}

	public ClientInfoView(Context context, AttributeSet attrs) {super(context, attrs);}

	public ClientInfoView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}
	
	/**
	 * This runs from the superclass constructor, before this class's field initializers would run.
	 * The view fields here must therefore keep having no initializers, or they would overwrite the
	 * lookups below with null.
	 */
	@Override
	protected void init()
	{
		inflate(getContext(), R.layout.view_damagepart_client_info, this);
		CService s = Global.business().currentService;
		
		driverNameTextView = (TextView)findViewById(R.id.driverNameTextView);
		driverDniEditText = (EditText)findViewById(R.id.dniEditText);
		brandTextView = (TextView)findViewById(R.id.brandTextView);
		modelTextView = (TextView)findViewById(R.id.modelTextView);
		plateTextView = (TextView)findViewById(R.id.plateTextView);
		kmEditText = (EditText)findViewById(R.id.kmEditText);
		direccionTextView = (TextView)findViewById(R.id.direccionTextView);
		direccionDestinoTextView = (TextView)findViewById(R.id.direccionDestinoTextView);

		driverNameTextView.setText(s.contactName);
		driverDniEditText.setText(s.contactDni);
		brandTextView.setText(s.vehicleBrand);
		modelTextView.setText(s.vehicleModel);
		plateTextView.setText(s.vehiclePlate);
		kmEditText.setText(s.vehicleKms);
		direccionTextView.setText(s.address);
		
		if (Global.business().currentService.damageReportSent)
		{
			driverDniEditText.setEnabled(false);
			kmEditText.setEnabled(false);
		}

		// si hay destino real se muestra completo, si no la direccion del servicio
		String ad = s.address;
		String dd = s.realDestineAddress;
		// A null or empty real destination keeps the service address. Otherwise "Calle 1" with
		// town "T" and province "P" gives "Calle 1, T, P", and a null town or province appears as
		// the text "null".
		if (dd != null && !dd.isEmpty())
			ad = dd + ", " + Global.business().currentService.realDestineTown + ", "
					+ Global.business().currentService.realDestineProvince;
		
		direccionDestinoTextView.setText(ad);
	}
	
	public String getDniConductor()
	{
		// Returns what the field holds now, which differs from the value loaded in init if the
		// user edited it.
		return driverDniEditText.getText().toString();
	}
	
	public String getNombreConductor()
	{
		return driverNameTextView.getText().toString();
	}
	
	public void hideViewsOnSave()
	{
		
	}

	public void showViewsPostSave()
	{
		
	}
}
