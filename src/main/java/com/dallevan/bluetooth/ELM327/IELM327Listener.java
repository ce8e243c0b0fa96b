package com.dallevan.bluetooth.ELM327;

/**
 * Receives the values and status changes of an ELM327.
 */
public interface IELM327Listener
{
	/**
	 * index is the position of the PID in PIDs.
	 */
	void OnValueChanged(int index, double value, String units);

	/**
	 * -1 no data or no link, 0 the ELM does not answer, 3 timeout.
	 */
	void OnELMStatusChanged(int status);
}
