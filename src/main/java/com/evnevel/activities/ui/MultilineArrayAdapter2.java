/*
 * Renders MultiLineListviewItem2 rows into listviewrow2. Each bind sets only the two texts and the
 * background. Fixed rows get the greenlight resource color and all others are transparent. Unlike
 * MultilineArrayAdapter, this adapter applies no per-item text or background colors.
 */
package com.evnevel.activities.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import evnevel.com.R;

import java.util.ArrayList;

public class MultilineArrayAdapter2 extends ArrayAdapter<MultiLineListviewItem2>
{

	private ArrayList<MultiLineListviewItem2> items=null;
	Context context = null;	

	public MultilineArrayAdapter2(Context context, int textViewResourceId, ArrayList<MultiLineListviewItem2> objects) 
	{

		super(context, textViewResourceId,objects);
		this.items = objects;
		this.context=context;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root means the root's layout parameters are not applied.
			view = vi.inflate(R.layout.listviewrow2, null);

		}

		MultiLineListviewItem2 item = items.get(position);


		if (item!= null) 
		{
			// The background is set on both branches, so a recycled row that was fixed goes back
			// to transparent.
			if(item.getFixed()==true)
				view.setBackgroundColor(getContext().getResources().getColor(R.color.greenlight));
			else
				view.setBackgroundColor(Color.TRANSPARENT);

			TextView t = (TextView) view.findViewById(R.id.listViewRowText1);
			t.setText(item.getText1());

			t=(TextView) view.findViewById(R.id.listViewRowText2);
			t.setText(item.getText2());

		}		
		return view;
	}
}
