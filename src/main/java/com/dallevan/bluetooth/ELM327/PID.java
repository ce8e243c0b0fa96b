/*
 * Holds one OBD parameter's name, units, availability flag and last value; ELM327 reads the units
 * for listener callbacks and builds instances for freeze frames.
 */
package com.dallevan.bluetooth.ELM327;

public class PID
{
	String name = "";
	boolean aviable = false;
	double value = 0;
	String units = "";
	
	public PID(String name)
	{
		this.name = name;
		aviable = false;
		value = 0;
		units = "";
	}
	
	public PID(String name, String units)
	{
		this.name = name;
		this.units = units;
		this.aviable = false;
		this.value = 0;
	}
	
	public PID(String name, String units, boolean aviable, double value)
	{
		this.name = name;
		this.aviable = aviable;
		this.value = value;
		this.units = units;
	}
	
	/**
	 * Only 1 marks the PID available; any other number clears the flag.
	 */
	public void setAviable(int value)
	{		
		if(value == 1)
			aviable = true;
		else
			aviable = false;		
	}
	
	public boolean getAviable()
	{
		return aviable;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setValue(double value)
	{
		this.value = value;
	}
	
	public double getValue()
	{
		return this.value;
	}
	
	public String getUnits()
	{
		return this.units;
	}
}
