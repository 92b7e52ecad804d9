/*
 * Supplies the fixed registration service URL through buildApiForRegistration for callers.
 */
package com.galtario.services;

public class URLConnector {

	private static final String registartionBaseUrl = "http://dev.example/web_service/registration_service.php";

	public String buildApiForRegistration() {

		return registartionBaseUrl;
	}
}
