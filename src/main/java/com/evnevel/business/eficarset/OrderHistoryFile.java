/*
 * Maps the JSON key file onto fileName for one history file.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.SerializedName;

public class OrderHistoryFile {
	
	@SerializedName("file")
	public String fileName;
	
}
