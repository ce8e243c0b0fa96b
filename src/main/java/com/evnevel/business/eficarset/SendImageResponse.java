/*
 * Reads the JSON key file into fileName, as OrderHistoryFile does.
 */
package com.evnevel.business.eficarset;

import com.google.gson.annotations.SerializedName;

public class SendImageResponse {
	@SerializedName("file")
	public String fileName;
}
