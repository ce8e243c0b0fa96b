/*
 * Pairs a service id with a file path string, both set once through the constructor.
 */
package com.evnevel.business.tecofisa;

public class CTecofisaPicture {
	public int idService;
	public String path;

	public CTecofisaPicture(int idService, String path) {
		this.idService = idService;
		this.path = path;
	}
}
