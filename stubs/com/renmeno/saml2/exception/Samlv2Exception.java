// Stand-in for the SAML 2.0 library's Samlv2Exception: written from this project's callers.
package com.renmeno.saml2.exception;

import java.net.URI;

/**
 * A SAML error carrying the status code URI to answer with.
 */
public class Samlv2Exception extends RuntimeException {

	private URI statusCode;

	public Samlv2Exception(URI statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public URI getStatusCode() {
		return statusCode;
	}
}
