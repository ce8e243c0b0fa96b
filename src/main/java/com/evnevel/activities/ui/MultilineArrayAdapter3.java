/*
 * Renders MultiLineListviewItem3 rows into listviewrow3, binding the two texts and a background.
 * Fixed items get the greenlight resource color and others are transparent. A recycled convertView
 * is reused, and every bind resets the background on both branches, so no highlight carries over
 * between items.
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

public class MultilineArrayAdapter3 extends ArrayAdapter<MultiLineListviewItem3> {

	private ArrayList<MultiLineListviewItem3> items = null;
	Context context = null;

	public MultilineArrayAdapter3(Context context, int textViewResourceId,
			ArrayList<MultiLineListviewItem3> objects) {

		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.listviewrow3, null);

		}

		MultiLineListviewItem3 item = items.get(position);
		// A null entry gets no binding; the view is returned as inflated or recycled.
		if (item != null) {

			// Color Especial vs Normal
			if (item.getFixed() == true) {
				// The resource color is looked up on every bind of a fixed row.
				int color = getContext().getResources().getColor(
						R.color.greenlight);
				view.setBackgroundColor(color);
			} else
				view.setBackgroundColor(Color.TRANSPARENT);

			TextView t = (TextView) view.findViewById(R.id.listViewRowText1);
			t.setText(item.getText1());

			t = (TextView) view.findViewById(R.id.listViewRowText2);
			t.setText(item.getText2());

		}
		return view;
	}
}
