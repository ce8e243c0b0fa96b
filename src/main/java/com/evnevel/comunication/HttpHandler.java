/*
 * Encodes a form, posts it with a fixed length and returns the reply decoded as UTF-8; read is
 * shared with HttpFileUploader.
 */
package com.evnevel.comunication;

import com.evnevel.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP form POST.
 */
public class HttpHandler {

	/**
	 * Posts names[i]=values[i] as application/x-www-form-urlencoded (UTF-8) and returns the reply
	 * text. Any status other than 200 throws an IOException with the reason phrase.
	 */
	public static String post(String url, List<String> names, List<String> values) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			// For names [a, b] and values ["x y", null] the body is "a=x+y&b=": null becomes empty
			// and spaces become +.
			if (i > 0)
				form.append("&");
			form.append(URLEncoder.encode(names.get(i), "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(values.get(i) != null ? values.get(i) : "", "UTF-8"));
		}
		byte[] data = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(Global.serverConfig().HTTP_TIME_OUT);
			connection.setReadTimeout(Global.serverConfig().HTTP_TIME_OUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length counts the UTF-8 bytes, not the characters, so multibyte text is declared
			// at its real size.
			connection.setFixedLengthStreamingMode(data.length);

			OutputStream output = connection.getOutputStream();
			output.write(data);
			output.close();

			// getResponseCode waits for the reply and parses its status line.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseMessage());

			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	static String read(InputStream input) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}
		// read closes the stream it was given.
		input.close();
		// Decoding once, after every chunk is collected, keeps a multibyte character that is split
		// across two 1024-byte reads intact.
		return outputStream.toString("UTF-8");
	}
}
