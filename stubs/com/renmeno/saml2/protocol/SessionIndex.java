// Stand-in for the SAML 2.0 library's SessionIndex: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionIndex implements SAMLEncodable {

	private String value;

	public SessionIndex(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "SessionIndex";
	}

	public Element marshall(Document doc) {
		return XMLUtil.createElement(doc, SAMLP_NS, "SessionIndex", value);
	}

	public static SessionIndex unmarshall(Element e) {
		return new SessionIndex(e.getTextContent());
	}
}
