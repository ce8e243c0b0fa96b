/*
 * Service lifecycle states, stored in CService as ints from 0 to 10. They convert between the
 * enum, the int value and a one-character code.
 */
package com.evnevel.business;

/**
 * Describe los estados de un servicio
 */
public enum ServiceState
{
	received  (0),
	accepted  (1),
	rejected  (2),
	started   (3),
	located   (4),
	repairing (5),
	transporting (6),
	finalized (7),
	canceled  (8),
	pending   (9),
	stimate   (10);
	
	public static final int SS_RECEIVED = 0;
	public static final int SS_ACCEPTED = 1;
	public static final int SS_REJECTED = 2;
	public static final int SS_STARTED  = 3;
	public static final int SS_LOCATED  = 4;
	public static final int SS_REPAIRING = 5;
	public static final int SS_TRANSPORTING = 6;
	public static final int SS_FINALIZED = 7;
	public static final int SS_CANCELED  = 8;
	public static final int SS_PENDING   = 9;
	public static final int SS_STIMATE   = 10;
	
	
	private int value;
	
	private ServiceState(int pi_value)
	{
		this.value = pi_value;
	}
	
	/**
	 * Any int outside 0 to 10 matches no case and returns null, so callers such as
	 * CService.getState can receive null.
	 */
	public static ServiceState getStatus(int pi_value)
	{
		ServiceState state = null;
		switch(pi_value)
		{
			case SS_ACCEPTED:
				state = ServiceState.accepted;
				break;
			case SS_REJECTED:
				state = ServiceState.rejected;
				break;
			case SS_STARTED:
				state = ServiceState.started;
				break;
			case SS_LOCATED:
				state = ServiceState.located;
				break;
			case SS_REPAIRING:
				state = ServiceState.repairing;
				break;
			case SS_STIMATE:
				state = ServiceState.stimate;
				break;
			case SS_TRANSPORTING:
				state = ServiceState.transporting;
				break;
			case SS_FINALIZED:
				state = ServiceState.finalized;
				break;
			case SS_CANCELED:
				state = ServiceState.canceled;
				break;
			case SS_PENDING:
				state = ServiceState.pending;
				break;
			case SS_RECEIVED:
				state = ServiceState.received;
				break;
		}
		return state;
	}
	
	/**
	 * The code's position in the fixed code string becomes the state value. Text that is not found
	 * gives -1, and getStatus then returns null.
	 */
	public static ServiceState Parse(String pi_value)
	{
		return getStatus("l10iertfaps".indexOf(pi_value));
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * Returns the single character at the position equal to this state's value. This is the form
	 * that Parse reads back.
	 */
	public String getStringValue()
	{
		return ("l10iertfaps").substring(this.value, this.value+1);
	}
}
