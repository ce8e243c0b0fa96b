/*
 * Renders MultiLineListviewItem rows into the listviewrow layout, reusing the recycled view when
 * one is given. Each bind sets the background, both texts in the item's color, and the visibility
 * of the vip icon. Every property is assigned on both branches, so a recycled row keeps nothing
 * from the item it showed before.
 */
package com.evnevel.activities.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evnevel.com.R;

import java.util.ArrayList;

public class MultilineArrayAdapter extends ArrayAdapter<MultiLineListviewItem>
{

	private ArrayList<MultiLineListviewItem> items=null;
	Context context = null;	

	public MultilineArrayAdapter(Context context, int textViewResourceId, ArrayList<MultiLineListviewItem> objects) 
	{

		super(context, textViewResourceId,objects);
		this.items = objects;
		this.context=context;

	}
	@SuppressLint("ResourceAsColor") @Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View view = convertView;
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root means the root's layout parameters from the XML are not
			// applied.
			view = vi.inflate(R.layout.listviewrow, null);

		}

		MultiLineListviewItem item = items.get(position);


		if (item!= null) 
		{
			// Fixed rows take the greenlight resource color and ignore the item's own backColor.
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
			// INVISIBLE keeps the icon's space, so text alignment is the same whether or not the
			// row is vip.
			if(item.getVip())
				vip.setVisibility(View.VISIBLE);
			else
				vip.setVisibility(View.INVISIBLE);

		}		
		return view;
	}
}
