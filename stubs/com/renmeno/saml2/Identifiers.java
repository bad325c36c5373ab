// Stand-in for the SAML 2.0 library's Identifiers: written from this project's callers.
package com.renmeno.saml2;

import java.net.URI;

public class Identifiers {

	public static final URI NAMEID_ENTITY = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
	public static final URI NAMEID_PERSISTENT = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
}
