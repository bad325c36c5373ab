// Stand-in for the SAML 2.0 library's ResourceNotFoundException: written from this project's callers.
package com.renmeno.saml2.exception;

/**
 * A required element is missing from the message: status Requester.
 */
public class ResourceNotFoundException extends RequesterException {

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
