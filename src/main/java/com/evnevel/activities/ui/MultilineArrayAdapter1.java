/*
 * Renders MultiLineListviewItem1 rows into listviewrow1. Colors, texts and the vip icon are
 * handled as in MultilineArrayAdapter, and a company logo is added on top. The logo is chosen by a
 * chain of string tests on cia, entidad and business. The first test that matches sets the image
 * background; if none matches, the image is hidden. getCount and getView both read the list held
 * here, so the row count and the lookups stay in step.
 */
package com.evnevel.activities.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevel.comunication.EfiConfig;

import evnevel.com.R;

import java.util.ArrayList;

public class MultilineArrayAdapter1           extends ArrayAdapter<MultiLineListviewItem1>
{

	private ArrayList<MultiLineListviewItem1> items=null;
	Context context = null;	

	public MultilineArrayAdapter1(Context context, int textViewResourceId, ArrayList<MultiLineListviewItem1> objects) 
	{

		super(context, textViewResourceId,objects);
		this.items = objects;
		this.context=context;

	}
	
	@Override
	public int getCount() {
		return  items.size() ;
		
	}
	
	@SuppressLint("ResourceAsColor") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		MultiLineListviewItem1 item;
		View view = convertView;
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.listviewrow1, null);

		}
		// If the lookup fails, the error is written to the Android log and to the app log, and
		// null is returned instead of a row.
		try
		{

			item = items.get(position);
		}
		catch(Exception e)
		{
			Log.e("Efi-error",e.toString());
			com.evnevel.utils.common.Log.write(getContext(), "Efi-carset servList: " + e.toString());
			return null;
			
		}
		

		if (item!= null) 
		{
			if(item.getFixed()==true)
				view.setBackgroundColor(getContext().getResources().getColor(R.color.greenlight));
			else
				view.setBackgroundColor(item.getBackColor());

			TextView t = (TextView) view.findViewById(R.id.listViewRowText1);
			t.setText(item.getText1());
			t.setTextColor(item.getColor());

			t=(TextView) view.findViewById(R.id.listViewRowText2);
			t.setText(item.getText2());
			t.setTextColor(item.getColor());

			//Vip
			ImageView vip = (ImageView) view.findViewById(R.id.imgVip);
			if(item.getVip())
				vip.setVisibility(View.VISIBLE);
			else
				vip.setVisibility(View.INVISIBLE);
			//logo compañia
			ImageView cia = (ImageView) view.findViewById(R.id.imgCia);
			// The image is made visible first, so that a recycled row hidden by the final else
			// shows again when this item matches a logo. From here on, getCia and getEntidad must
			// be non-null for the equals calls.
			cia.setVisibility(View.VISIBLE);
			// In the LDA branch, business substrings are checked in order. A business containing
			// both "VOLKSWAGEN RENTING" and "SOS" gets volkswagenp. The specific SOS names and the
			// plain "SOS" test all lead to sos_internationalp; for example, "SOS NORUEGA AS" stops
			// at the NORUEGA test. "GRUPO CAT" may appear in business or cia. Any other LDA row
			// gets linea.
			if (item.getCia().equals("LDA")||(item.getEntidad().equals("LDA"))){
				if (item.getBusiness().contains("VOLKSWAGEN RENTING")){
					cia.setBackgroundResource(R.drawable.volkswagenp);
				}
				else if (item.getBusiness().contains("SOS DINAMARCA")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("SOS NORUEGA")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("SOS VEIHJELP")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("SOS SUECIA")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("SOS FINLANDIA")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("SOS")){
					cia.setBackgroundResource(R.drawable.sos_internationalp);
				}
				else if (item.getBusiness().contains("GRUPO CAT") || item.getCia().contains("GRUPO CAT")){
					cia.setBackgroundResource(R.drawable.grupo_cat);
				}else{
					cia.setBackgroundResource(R.drawable.linea);
				}
			}

			else if (item.getCia().equals("112 Balears")){
				cia.setBackgroundResource(R.drawable.logo_112ib);
				
				
				
			}
			else if (item.getCia().equals("ASITUR")){
				cia.setBackgroundResource(R.drawable.asitur_logo);
				
				
				
			}
			else if (item.getCia().equals("ARAG")){
				cia.setBackgroundResource(R.drawable.arag);
				
				
				
			}
			else if (item.getCia().equals("MUTUA")){
				cia.setBackgroundResource(R.drawable.mutua);
				
				
				
			}
			else if (item.getCia().equals("RACC") || (item.getEntidad().equals("RACC"))){
				cia.setBackgroundResource(R.drawable.racc);
				
				
				
			}
			else if (item.getCia().equals("RACE") || (item.getEntidad().equals("RACE"))){
				cia.setBackgroundResource(R.drawable.race);
				
				
				
			}
			else if (item.getCia().equals("EUROP") || item.getCia().equals("BALUMBA")||item.getCia().equals("TEST MARCA/GRAN CLIENTE")||item.getCia().equals("TEST MARCA")){
				cia.setBackgroundResource(R.drawable.europ);
				
				
				
			}
			else if (item.getCia().equals("IMA")){
				
				cia.setBackgroundResource(R.drawable.ima_logo);
				
				
				
			}
			else if (item.getCia().equals("PELAYO")){
				
				cia.setBackgroundResource(R.drawable.pelayocom);
				
				
				
			}
			else if (item.getCia().equals("TREASCA")){
				
				cia.setBackgroundResource(R.drawable.treasca);
				
				
				
			}
			else if (item.getCia().equals("ALLIANZ")){
				
				cia.setBackgroundResource(R.drawable.allianz);
				
				
				
			}
			else if (item.getCia().equals(EfiConfig.TAG_AXA_SPAIN)){
				
				cia.setBackgroundResource(R.drawable.axa);
				
				
				
			}
			else if (item.getCia().equals(EfiConfig.TAG_REAC)){
				
				cia.setBackgroundResource(R.drawable.reac);
				
				
				
			}
			
			else{
				// An unmatched company hides the logo but keeps its space, so row height and
				// alignment do not change.
				cia.setVisibility(View.INVISIBLE);
			}

		}	
						
		return view;
	}
}
