// Stand-in for the SAML 2.0 library's Issuer: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Issuer implements SAMLEncodable {

	private String value;

	public Issuer(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "Issuer";
	}

	public Element marshall(Document doc) {
		return XMLUtil.createElement(doc, SAML_NS, "Issuer", value);
	}

	public static Issuer unmarshall(Element e) {
		return new Issuer(e.getTextContent());
	}
}
