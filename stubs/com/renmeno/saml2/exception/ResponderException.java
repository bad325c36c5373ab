// Stand-in for the SAML 2.0 library's ResponderException: written from this project's callers.
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

/**
 * The responding side failed: status Responder.
 */
public class ResponderException extends Samlv2Exception {

	public ResponderException(String message) {
		super(StatusCode.RESPONDER, message);
	}
}
