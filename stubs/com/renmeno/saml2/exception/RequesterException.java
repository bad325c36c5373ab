// Stand-in for the SAML 2.0 library's RequesterException: written from this project's callers.
package com.renmeno.saml2.exception;

import java.net.URI;

/**
 * The request (or inbound message) is at fault: status Requester.
 */
public class RequesterException extends Samlv2Exception {

	public RequesterException(String message) {
		super(URI.create("urn:oasis:names:tc:SAML:2.0:status:Requester"), message);
	}
}
