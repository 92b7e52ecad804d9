package com.galtario.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Performs one request to a URL and keeps its HTTP status and body. A server that cannot be reached
 * leaves the status at 0, which the callers treat as a time-out.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private static final int TIMEOUT = 15000;
	private final String url;
	private int responseCode;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	/** POST sends the URL's query as a form body, so what it holds stays out of the request line. */
	public void Execute(RequestMethod method) {
		responseCode = 0;
		response = null;
		HttpURLConnection connection = null;
		try {
			String[] parts = method == RequestMethod.POST ? url.split("\\?", 2) : new String[] { url };
			connection = (HttpURLConnection) new URL(parts[0]).openConnection();
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (parts.length > 1) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(parts[1].getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				in.close();
			}
			response = body.toString("UTF-8");
			responseCode = code;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
