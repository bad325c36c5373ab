// Stand-in for the SAML 2.0 library's AuthnMethod: written from this project's callers.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnMethod implements SAMLEncodable {

	private Authenticator authenticator;
	String namespace;
	String prefix;

	public AuthnMethod(Authenticator authenticator, String namespace, String prefix) {
		this.authenticator = authenticator;
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "AuthnMethod";
	}

	public Element marshall(Document doc) {
		Element e = doc.createElementNS(namespace, prefix + ":AuthnMethod");
		e.appendChild(authenticator.marshall(doc));
		return e;
	}
}
