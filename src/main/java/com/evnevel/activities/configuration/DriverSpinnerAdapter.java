/*
 * Supplies the driver rows for a spinner on AssignDeviceActivity. getView and getDropDownView both
 * delegate to getCustomView, so the closed spinner and its drop-down list look alike. Each call
 * inflates a fresh towtruck_row_item without reusing convertView, labels it "nick (code)", and
 * removes the row's busy icon with GONE.
 */
package com.evnevel.activities.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevel.business.CDriver;

import evnevel.com.R;

import java.util.List;

public class DriverSpinnerAdapter extends ArrayAdapter<CDriver>  
{
    /**
     * The same list handed to ArrayAdapter; getCustomView reads each row's driver from it by
     * position.
     */
    private List<CDriver> drivers;
    public DriverSpinnerAdapter(AssignDeviceActivity context, List<CDriver> drivers)  
    {
        super(context,R.layout.towtruck_row_item, R.id.towtruckName,drivers);
        this.drivers=drivers;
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

    // inflate the row layout for the driver
    public View getCustomView(int position, View convertView, ViewGroup parent) 
    {
           
	    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		View row = inflater.inflate(R.layout.towtruck_row_item, parent, false);
	    TextView txvi = (TextView)row.findViewById(R.id.towtruckName);
	    CDriver driver = drivers.get(position);
	    
	    // For example, nick "N1" with code 12 gives the label "N1 (12)".
	    txvi.setText(driver.nick + " (" + driver.code + ")" );
	    
	    ImageView ImgVi = (ImageView)row.findViewById(R.id.towtruckBusyImageView);
	    ImgVi.setVisibility(View.GONE);
	    
	    return row;
	}
  
}
