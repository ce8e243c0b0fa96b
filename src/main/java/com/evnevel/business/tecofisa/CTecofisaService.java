/*
 * Builds a service record from a CService and raw values, parsing the coordinate strings and the
 * service's van id and falling back to -1 whenever parsing fails. The remaining arguments are
 * stored as given.
 */
package com.evnevel.business.tecofisa;

import com.evnevel.business.CService;

public class CTecofisaService {

	public CService service;
	public Double x;
	public Double y;
	public int vanId;
	public int inSitu;
	public int km; 
	public int base;
	public String nombreDestino;
	private String direccion;
	private String localidad;
	private String provincia;
	private String comments;
	
	public CTecofisaService(CService service, String x, String y, int inSitu, int km, int base, String nombreDestino, 
			String direccion, String localidad, String provincia, String comments) {
		this.service = service;
		try {
			// Any parse failure, including null input, which makes parseDouble throw, stores
			// -1.00; for example x = "abc" gives -1.0.
			this.x = Double.parseDouble(x);
		}
		catch (Exception ex) {
			this.x = -1.00;
		}
		try {
			this.y = Double.parseDouble(y);
		}
		catch (Exception ex) {
			this.y = -1.00;
		}
		try {
			// vanId comes from the service's string vanId, so "12" gives 12, while null, empty or
			// non-numeric text gives -1.
			this.vanId = Integer.parseInt(service.vanId);
		}
		catch (Exception ex) {
			this.vanId = -1;
		}
		this.inSitu = inSitu;
		this.km = km;
		this.base = base;
		this.nombreDestino =  nombreDestino;
		this.direccion = direccion;
		this.localidad = localidad;
		this.provincia = provincia;
		this.comments =  comments;
	}
}
