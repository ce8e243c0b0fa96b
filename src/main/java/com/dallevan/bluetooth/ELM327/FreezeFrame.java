/*
 * Holds one freeze frame: the trouble code set through setDtcCode and the PID values appended one
 * by one by addPID, in the order they are read.
 */
package com.dallevan.bluetooth.ELM327;

import java.util.ArrayList;
import java.util.List;

/**
 * Freeze frame read from the ELM327: the DTC that stored it and the PID values of that moment.
 * The DTC code is "" when no code is stored.
 */
public class FreezeFrame
{
	String dtcCode = "";
	List<PID> pids = new ArrayList<PID>();

	public String getDtcCode()
	{
		return dtcCode;
	}

	public void setDtcCode(String dtcCode)
	{
		this.dtcCode = dtcCode;
	}

	public void addPID(PID pid)
	{
		pids.add(pid);
	}
}
