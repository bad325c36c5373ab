// Stand-in for the SAML 2.0 library's AuthenticationContextDeclaration: written from this project's callers.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declaration written in the namespace (and prefix) of its AuthnMethod.
 */
public class AuthenticationContextDeclaration implements SAMLEncodable {

	private AuthnMethod authnMethod;

	public AuthenticationContextDeclaration(AuthnMethod authnMethod) {
		this.authnMethod = authnMethod;
	}

	public String getLocalName() {
		return "AuthenticationContextDeclaration";
	}

	public Element marshall(Document doc) {
		Element e = doc.createElementNS(authnMethod.namespace, authnMethod.prefix + ":AuthenticationContextDeclaration");
		e.appendChild(authnMethod.marshall(doc));
		return e;
	}
}
