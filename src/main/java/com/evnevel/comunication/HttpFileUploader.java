/*
 * Builds the multipart body by hand on an HttpURLConnection: the boundary line, the part headers,
 * the raw file bytes and the closing boundary. It then reads the reply with HttpHandler.read.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file as multipart/form-data (a single part "uploadedfile" whose filename is the
 * file's name) and returns the server's reply.
 */
public class HttpFileUploader {
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDARY = "EvneVelFormBoundary0123456789";

	private String url;
	private String fileName;

	/**
	 * @param url      Upload address
	 * @param params   Not sent
	 * @param filePath Path of the file; only its name is sent
	 */
	public HttpFileUploader(String url, String params, String filePath) {
		this.url = url;
		// Only the name reaches the form's filename; for example, /sdcard/x/report.jpg is sent as
		// report.jpg.
		this.fileName = new File(filePath).getName();
	}

	/**
	 * Sends the stream's content as the file part. The caller closes the stream. Any status other
	 * than 200 throws an IOException with the reason phrase.
	 */
	public String doStart(FileInputStream fileInputStream) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(Global.serverConfig().HTTP_TIME_OUT);
			connection.setReadTimeout(Global.serverConfig().HTTP_TIME_OUT);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Chunked mode with 0 uses the default chunk size, so the body streams out without its
			// length being known first.
			connection.setChunkedStreamingMode(0);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
			// Written as UTF-8 bytes because writeBytes keeps only the low byte of each char and
			// would garble non-ASCII names.
			output.write(("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
			output.writeBytes("Content-Type: application/octet-stream" + LINE_END);
			output.writeBytes(LINE_END);

			byte[] buffer = new byte[1024];
			int length;
			// Copies 1024 bytes at a time until read returns -1 at the end of the stream.
			while ((length = fileInputStream.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			output.writeBytes(LINE_END);
			// The closing delimiter is the boundary with two hyphens before and after it.
			output.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
			output.flush();
			output.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseMessage());

			return HttpHandler.read(connection.getInputStream());
		} finally {
			// Runs both on success and on every thrown IOException.
			connection.disconnect();
		}
	}
}
