/*
 * Plain holder of contract terms, each kept as an unparsed string.
 */
package com.evnevel.business.eficarset.actas_renting;

public class ActaContract {
	public String delivery_date;
	public String signed_kms;
	public String period;
	public String end_date;
	public String yearly_kms;
}
