/*
 * Supplies tow-truck rows for a spinner on AssignDeviceActivity. getView and getDropDownView both
 * build their rows through getCustomView, which inflates a fresh towtruck_row_item each time
 * without reusing convertView. Each row shows "number-plate" and shows the busy icon only when
 * isBusy() is true.
 */
package com.evnevel.activities.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevel.business.CTowTruck;

import evnevel.com.R;

import java.util.List;

public class TowtruckSpinnerAdapter extends ArrayAdapter<CTowTruck>  
{
    /**
     * The same list handed to ArrayAdapter; rows are read from it by position.
     */
    private List<CTowTruck> towTrucks;
    public TowtruckSpinnerAdapter(AssignDeviceActivity context, List<CTowTruck> towTrucks)  
    {
        super(context,R.layout.towtruck_row_item, R.id.towtruckName, towTrucks);
        this.towTrucks=towTrucks;
    }
    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) 
    {
           return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
           return getCustomView(position, convertView, parent);
    }

    // inflate the row layout for the tow truck
    public View getCustomView(int position, View convertView, ViewGroup parent) 
    {
           
	    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		View row = inflater.inflate(R.layout.towtruck_row_item, parent, false);
	    TextView txvi = (TextView)row.findViewById(R.id.towtruckName);
	    CTowTruck towTruck = towTrucks.get(position);
	    
	    // For example, number 7 with plate "1234ABC" gives the label "7-1234ABC".
	    txvi.setText(String.valueOf(towTruck.number) + "-" + towTruck.plate);
	    
	    ImageView ImgVi = (ImageView)row.findViewById(R.id.towtruckBusyImageView);
	    // INVISIBLE rather than GONE keeps the icon's space, so busy rows and free rows keep the
	    // same layout.
	    if (towTruck.isBusy()) 
	    {
	    	ImgVi.setVisibility(View.VISIBLE);
	    }
	    else
	    { 
	    	ImgVi.setVisibility(View.INVISIBLE); 
	    }
	    
	    return row;
	}
  
}
