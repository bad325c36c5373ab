// Stand-in for the SAML 2.0 library's UltimateDestinationUrl: written from this project's callers.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The URL the user finally goes to; an empty element stands for none.
 */
public class UltimateDestinationUrl implements SAMLEncodable {

	private String value;

	public UltimateDestinationUrl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "UltimateDestinationUrl";
	}

	public Element marshall(Document doc) {
		return XMLUtil.createElement(doc, EXT_NS, "UltimateDestinationUrl", value);
	}

	public static UltimateDestinationUrl unmarshall(Element e) {
		String value = e.getTextContent();
		return new UltimateDestinationUrl(value.length() == 0 ? null : value);
	}
}
