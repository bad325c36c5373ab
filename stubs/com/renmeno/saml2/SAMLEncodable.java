// Stand-in for the SAML 2.0 library's SAMLEncodable: written from this project's callers.
package com.renmeno.saml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that is written as one XML element.
 */
public interface SAMLEncodable {

	String SAMLP_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	/** namespace of the product's own extension elements */
	String EXT_NS = "urn:renmeno:syskeeper:iam:extensions";

	String getLocalName();

	/** builds the element (not yet attached) in the given document */
	Element marshall(Document doc);
}
