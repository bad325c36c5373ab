// Stand-in for the SAML 2.0 library's Response: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.SignableElement;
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
public class Response extends SignableElement {

	private Status status;
	private Extensions extensions;
	private List assertions = new ArrayList();

	/** an empty response, to be filled by unmarshall */
	public Response() {
	}

	public Response(Status status, String id, Date issueInstant) {
		super(id, issueInstant);
		this.status = status;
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

	public String getLocalName() {
		return "Response";
	}

	public Element marshall(Document doc) {
		Element e = marshallHeader(doc, SAMLP_NS);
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
			unmarshallHeader(element, SAMLP_NS);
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
