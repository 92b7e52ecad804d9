package com.galtario.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Performs one request to a URL and keeps its HTTP status and body. A server that cannot be reached
 * leaves the status at 0, which the callers treat as a time-out.
 */
public class RestClient {

	public enum RequestMethod {
		GET
	}

	private static final int TIMEOUT = 15000;
	private final String url;
	private int responseCode;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void Execute(RequestMethod method) {
		responseCode = 0;
		response = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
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
