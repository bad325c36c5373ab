// Stand-in for the SAML 2.0 library's StatusMessage: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusMessage implements SAMLEncodable {

	private String value;

	public StatusMessage(String value) {
		this.value = value;
	}

	public String getLocalName() {
		return "StatusMessage";
	}

	public Element marshall(Document doc) {
		return XMLUtil.createElement(doc, SAMLP_NS, "StatusMessage", value);
	}

	public static StatusMessage unmarshall(Element e) {
		return new StatusMessage(e.getTextContent());
	}
}
