/*
 * One message record; readed and id are ints that default to 0.
 */
package com.evnevel.business.eficarset;

public class MessageSuborder {
	public String date;
	public int id;
	public String message;
	public int readed;
	public String receptor;
	public String transmitter;
}
