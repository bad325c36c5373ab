// Stand-in for the SAML 2.0 library's Response: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * samlp:Response, used for authentication and logout answers alike.
 */
public class Response implements SAMLEncodable {

	private Status status;
	private String id;
	private Date issueInstant;
	private Extensions extensions;
	private List assertions = new ArrayList();
	private Signature signature;

	/** an empty response, to be filled by unmarshall */
	public Response() {
	}

	public Response(Status status, String id, Date issueInstant) {
		this.status = status;
		this.id = id;
		this.issueInstant = issueInstant;
	}

	public Status getStatus() {
		return status;
	}

	/** null when the response has none */
	public Extensions getExtensions() {
		return extensions;
	}

	public void setExtensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public void addAssertion(Assertion assertion) {
		assertions.add(assertion);
	}

	public List getAssertions() {
		return assertions;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/** signs the given element, which must be this response marshalled */
	public void sign(Element element, Log log) throws Exception {
		if (signature == null) {
			throw new IllegalStateException("no signature set on Response " + id);
		}
		signature.sign(element, log);
	}

	public String getLocalName() {
		return "Response";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "Response", null);
		e.setAttributeNS(null, "ID", id);
		e.setAttributeNS(null, "Version", "2.0");
		e.setAttributeNS(null, "IssueInstant", XMLUtil.formatDate(issueInstant));
		if (extensions != null) {
			e.appendChild(extensions.marshall(doc));
		}
		e.appendChild(status.marshall(doc));
		for (Iterator itr = assertions.iterator(); itr.hasNext();) {
			e.appendChild(((Assertion) itr.next()).marshall(doc));
		}
		return e;
	}

	/** reads a samlp:Response element; false (and logged) when it is not one */
	public boolean unmarshall(Element element, Log log) {
		try {
			XMLUtil.checkElement(element, SAMLP_NS, "Response");
			id = XMLUtil.getRequiredAttribute(element, "ID");
			issueInstant = XMLUtil.parseDate(XMLUtil.getRequiredAttribute(element, "IssueInstant"));
			Element child = XMLUtil.getFirstChildElement(element, SAMLP_NS, "Extensions");
			extensions = child == null ? null : Extensions.unmarshall(child);
			status = Status.unmarshall(XMLUtil.getRequiredChild(element, SAMLP_NS, "Status"));
			for (Iterator itr = XMLUtil.getChildrenElements(element, SAML_NS, "Assertion").iterator(); itr.hasNext();) {
				addAssertion(Assertion.unmarshall((Element) itr.next()));
			}
			return true;
		} catch (RuntimeException ex) {
			if (log != null) {
				log.error("invalid Response: " + ex);
			}
			return false;
		}
	}
}
