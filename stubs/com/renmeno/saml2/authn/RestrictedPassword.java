// Stand-in for the SAML 2.0 library's RestrictedPassword: written from this project's callers.
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictedPassword implements SAMLEncodable {

	private RestrictedLength length;
	private String namespace;
	private String prefix;

	public RestrictedPassword(RestrictedLength length, String namespace, String prefix) {
		this.length = length;
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "RestrictedPassword";
	}

	public Element marshall(Document doc) {
		Element e = doc.createElementNS(namespace, prefix + ":RestrictedPassword");
		e.appendChild(length.marshall(doc));
		return e;
	}
}
