// Stand-in for what the SAML 2.0 library's signed elements (Assertion, AuthnRequest, LogoutRequest, Response)
// share: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An element with an ID, a Version and an IssueInstant that is signed over its ID.
 */
public abstract class SignableElement implements SAMLEncodable {

	protected String id;
	protected Date issueInstant;
	private Signature signature;

	protected SignableElement() {
	}

	protected SignableElement(String id, Date issueInstant) {
		this.id = id;
		this.issueInstant = issueInstant;
	}

	public String getID() {
		return id;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/** signs the given element, which must be this one marshalled */
	public void sign(Element element, Log log) throws Exception {
		if (signature == null) {
			throw new IllegalStateException("no signature set on " + getLocalName() + " " + id);
		}
		signature.sign(element, log);
	}

	/** the element in the given namespace with its ID, Version and IssueInstant */
	protected Element marshallHeader(Document doc, String namespace) {
		Element e = XMLUtil.createElement(doc, namespace, getLocalName(), null);
		e.setAttributeNS(null, "ID", id);
		e.setAttributeNS(null, "Version", "2.0");
		e.setAttributeNS(null, "IssueInstant", XMLUtil.formatDate(issueInstant));
		return e;
	}

	/** reads ID and IssueInstant of an element that must be this kind in the given namespace */
	protected void unmarshallHeader(Element element, String namespace) {
		XMLUtil.checkElement(element, namespace, getLocalName());
		id = XMLUtil.getRequiredAttribute(element, "ID");
		issueInstant = XMLUtil.parseDate(XMLUtil.getRequiredAttribute(element, "IssueInstant"));
	}
}
