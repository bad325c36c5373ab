// Stand-in for the SAML 2.0 library's StatusCode: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A status code, written as one samlp:StatusCode element (not nested).
 */
public class StatusCode implements SAMLEncodable {

	public static final URI SUCCESS = URI.create("urn:oasis:names:tc:SAML:2.0:status:Success");
	public static final URI RESPONDER = URI.create("urn:oasis:names:tc:SAML:2.0:status:Responder");
	public static final URI AUTHFAILED = URI.create("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");

	private URI value;

	public StatusCode(URI value) {
		this.value = value;
	}

	public URI getValue() {
		return value;
	}

	public String getLocalName() {
		return "StatusCode";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "StatusCode", null);
		e.setAttributeNS(null, "Value", value.toString());
		return e;
	}

	public static StatusCode unmarshall(Element e) {
		return new StatusCode(URI.create(XMLUtil.getRequiredAttribute(e, "Value")));
	}
}
