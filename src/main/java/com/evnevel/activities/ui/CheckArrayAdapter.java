/*
 * Binds CheckListviewItem rows to a list with single selection. Tapping either a row's text or its
 * checkbox clears checked on every item, sets it on the tapped item, and calls
 * notifyDataSetChanged so all rows redraw. Each bind stores the row position as the tag of both
 * widgets, and the click handlers parse it back. The list passed to the constructor is shared and
 * changed in place.
 */
package com.evnevel.activities.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import evnevel.com.R;

import java.util.ArrayList;

public class CheckArrayAdapter extends ArrayAdapter<CheckListviewItem> {

	private ArrayList<CheckListviewItem> items=null;
	Context context = null;	

	public CheckArrayAdapter(Context context, int textViewResourceId, ArrayList<CheckListviewItem> objects) 
	{

		super(context, textViewResourceId,objects);
		this.items = objects;
		this.context=context;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		// A recycled row is reused as is. A new one is inflated with a null root, so the layout's
		// root layout parameters are not applied.
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.listviewcheckrow, null);

		}
		CheckListviewItem item = items.get(position);

		if (item!= null) 
		{

			//Text
			TextView t = (TextView) view.findViewById(R.id.listViewRowText);
			t.setText(item.text);
			//Tag
			t.setTag(position);
			//Click
			t.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					//Check todos como no seleccionados
					for(CheckListviewItem i: items)
					{
						i.checked=false;
					}
					//Seleccionamos el item correspondiente
					int pos = Integer.parseInt(v.getTag().toString());
					items.get(pos).checked=true;
					//Refrescamos
					notifyDataSetChanged();
				}
			});

			//Check
			CheckBox check=(CheckBox) view.findViewById(R.id.listViewRowCheck);
			check.setTag(position);
			// With one item, getView marks it checked itself and hides the box, so a single-entry
			// list counts as selected without a tap. For example, a list of size 1 ends with
			// items.get(0).checked set to true.
			if(items.size()>1)
			{
				check.setChecked(item.checked);
				check.setVisibility(View.VISIBLE);
			}
			else
			{
				items.get(position).checked = true;
				check.setChecked(true);
				check.setVisibility(View.INVISIBLE);
			}
			check.setEnabled(true);
			check.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					//Check todos como no seleccionados
					for(CheckListviewItem i: items)
					{
						i.checked=false;
					}
					//Seleccionamos el item correspondiente
					int pos = Integer.parseInt(v.getTag().toString());
					items.get(pos).checked=true;
					//Refrescamos
					notifyDataSetChanged();

				}
			});

		}
		return view;
	}
}
