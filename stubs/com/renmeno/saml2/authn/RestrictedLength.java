// Stand-in for the SAML 2.0 library's RestrictedLength: written from this project's callers.
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Length element of an authentication context class (namespace and prefix given).
 */
public class RestrictedLength implements SAMLEncodable {

	private String namespace;
	private String prefix;

	public RestrictedLength(String namespace, String prefix) {
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "Length";
	}

	public Element marshall(Document doc) {
		return doc.createElementNS(namespace, prefix + ":Length");
	}
}
