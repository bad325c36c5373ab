// Stand-in for the SAML 2.0 library's InvalidResourceException: written from this project's callers.
package com.renmeno.saml2.exception;

/**
 * A value in the message is not acceptable: status Requester.
 */
public class InvalidResourceException extends RequesterException {

	public InvalidResourceException(String message) {
		super(message);
	}
}
