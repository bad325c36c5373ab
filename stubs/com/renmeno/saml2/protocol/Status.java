// Stand-in for the SAML 2.0 library's Status: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Status implements SAMLEncodable {

	private StatusCode statusCode;
	private StatusMessage statusMessage;

	public Status(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusMessage(StatusMessage statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getLocalName() {
		return "Status";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "Status", null);
		e.appendChild(statusCode.marshall(doc));
		if (statusMessage != null) {
			e.appendChild(statusMessage.marshall(doc));
		}
		return e;
	}

	public static Status unmarshall(Element e) {
		Status status = new Status(StatusCode.unmarshall(XMLUtil.getRequiredChild(e, SAMLP_NS, "StatusCode")));
		Element message = XMLUtil.getFirstChildElement(e, SAMLP_NS, "StatusMessage");
		if (message != null) {
			status.setStatusMessage(StatusMessage.unmarshall(message));
		}
		return status;
	}
}
