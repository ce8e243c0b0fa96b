/*
 * Shows the authorization texts of a damage report and fills their placeholders with service data.
 * init inflates the layout, keeps each view's untouched text as a template, and sets the checkbox
 * from the current service's booster value, disabling it once the report has been sent.
 * replaceText rebuilds all four texts from those templates, so it can be called again with new
 * values. getAutorizacionPinzas and getTextoLegal read back the checkbox state and the shown texts
 * for saving and printing.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevel.Global;

import evnevel.com.R;

public class AuthorizationView extends LinearLayout
{
	public CheckBox texto1CheckBox;
	public TextView texto2TextView;
	public TextView texto3TextView;
	public TextView texto4TextView;
	
	// variables que guardan cada texto leido desde el layout sin remplazar texto
	// (ya que el layout solo se carga una vez)
	private String texto1back;
	private String texto2back;
	private String texto3back;
	private String texto4back;

	public AuthorizationView(Context context) {super(context); init();}

	public AuthorizationView(Context context, AttributeSet attrs) {super(context, attrs); init();}

	public AuthorizationView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); init();}

	private void init()
	{
		inflate(getContext(), R.layout.view_damagepart_authorization, this);
		
		texto1CheckBox = (CheckBox) findViewById(R.id.texto1CheckBox);
		texto2TextView = (TextView) findViewById(R.id.texto2TextView);
		texto3TextView = (TextView) findViewById(R.id.texto3TextView);
		texto4TextView = (TextView) findViewById(R.id.texto4TextView);
		
		texto1back = texto1CheckBox.getText().toString();
		texto2back = texto2TextView.getText().toString();
		texto3back = texto3TextView.getText().toString();
		texto4back = texto4TextView.getText().toString();
		
		String booster = Global.business().currentService.booster;
		// Only the exact string "1" checks the box, while null, "0" or any other value leaves it
		// unchecked. This matches getAutorizacionPinzas, whose 1 or 0 is stored back into booster.
		boolean isBoosterChecked = (booster != null && booster.equals("1"));
		texto1CheckBox.setChecked(isBoosterChecked);
		
		if (Global.business().currentService.damageReportSent)
			texto1CheckBox.setEnabled(false);
	}
	
	public void replaceText(String nombreColaborador, String nombreConductor, String dniConductor, String direccion, String nombreAseguradora)
	{
		// Starting from the saved templates rather than the views means a second call still finds
		// the placeholders. A null argument makes String.replace throw NullPointerException.
		String[] textos = {texto1back,texto2back,texto3back,texto4back};
		int i = 0;
		for (String texto : textos)
		{
			// Each placeholder is replaced wherever it occurs, so "$NOMBRE_CONDUCTOR" in any of
			// the four texts becomes the driver name passed in.
			textos[i++] = texto.replace("$NOMBRE_COLABORADOR", nombreColaborador)
							   .replace("$NOMBRE_CONDUCTOR", nombreConductor)
							   .replace("$DNI_CONDUCTOR", dniConductor)
							   .replace("$DIRECCION", direccion)
							   .replace("$NOMBRE_ASEGURADORA", nombreAseguradora);
		}

		// volcamos los textos modificados al layout
		texto1CheckBox.setText(textos[0]);
		texto2TextView.setText(textos[1]);
		texto3TextView.setText(textos[2]);
		texto4TextView.setText(textos[3]);
	}
	
	public void hideViewsOnSave()
	{
		
	}

	public void showViewsPostSave()
	{
		
	}
	
	public int getAutorizacionPinzas()
	{
		return (texto1CheckBox.isChecked() ? 1 : 0);
	}
	
	public String getTextoLegal()
	{
		// Joins the four texts in display order with "~" between them, so the result always has
		// three separators, e.g. "A~B~C~D".
		return texto1CheckBox.getText().toString() + "~" +
			   texto2TextView.getText().toString() + "~" +
			   texto3TextView.getText().toString() + "~" +
			   texto4TextView.getText().toString();
	}
}
