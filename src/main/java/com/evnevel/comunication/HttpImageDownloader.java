/*
 * Downloads one file over HTTP GET and copies it into a logos folder on external storage, naming
 * it after the last path segment of the URL. The folder chain is created if missing, the body is
 * copied in 1024-byte chunks, and an existing file with the same name is overwritten. Malformed
 * URLs and I/O errors are only printed, so callers get no signal of failure.
 */
package com.evnevel.comunication;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Saves a remote image under EvneVel/images/logos on external storage.
 */
public class HttpImageDownloader {
	static void DownloadBitmap(String uri) {
		
		try {			
			//Our image URL
			URL myFileUrl = new URL (uri);
			
			HttpURLConnection urlConnection = (HttpURLConnection)myFileUrl.openConnection();
		    urlConnection.setRequestMethod("GET");
		    urlConnection.setDoOutput(false);
		    urlConnection.connect();
		    
		    // Output stream to write file
		    File rootfolder = Environment.getExternalStorageDirectory();
		    // Example: a uri ending in "/img/logo.png" gives the name "logo.png"; a uri with no
		    // "/" gives the whole uri, since lastIndexOf returns -1.
		    String name = uri.substring(uri.lastIndexOf("/") + 1);
		    String pathimages = rootfolder + "/EvneVel/images/logos/";
		    
		    File folderpath = new File(pathimages);
            if (!folderpath.exists()) {
                    folderpath.mkdirs();
            }
		    
		    File fileName = new File(pathimages,name);
		    FileOutputStream output = new FileOutputStream(fileName);

		    InputStream inputStream = urlConnection.getInputStream();

		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;

		    //Now, read through the input buffer and write the contents to the file
		    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
		        output.write(buffer, 0, bufferLength);
		    }

     		output.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
