// Stand-in for the SAML 2.0 library's NameID: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameID implements SAMLEncodable {

	private String value;

	public NameID(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "NameID";
	}

	public Element marshall(Document doc) {
		return XMLUtil.createElement(doc, SAML_NS, "NameID", value);
	}

	public static NameID unmarshall(Element e) {
		return new NameID(e.getTextContent());
	}
}
