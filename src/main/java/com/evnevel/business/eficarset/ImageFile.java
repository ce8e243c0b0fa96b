/*
 * Plain holder for one file name, with no annotations or behaviour.
 */
package com.evnevel.business.eficarset;

public class ImageFile {
	public String fileName;
}
