// Stand-in for the SAML 2.0 library's Authenticator: written from this project's callers.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.authn.RestrictedPassword;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Authenticator implements SAMLEncodable {

	private RestrictedPassword restrictedPassword;
	private String namespace;
	private String prefix;

	public Authenticator(RestrictedPassword restrictedPassword, String namespace, String prefix) {
		this.restrictedPassword = restrictedPassword;
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "Authenticator";
	}

	public Element marshall(Document doc) {
		Element e = doc.createElementNS(namespace, prefix + ":Authenticator");
		e.appendChild(restrictedPassword.marshall(doc));
		return e;
	}
}
