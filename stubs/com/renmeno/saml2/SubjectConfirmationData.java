// Stand-in for the SAML 2.0 library's SubjectConfirmationData: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectConfirmationData implements SAMLEncodable {

	private Date notOnOrAfter;
	private URI recipient;
	private String inResponseTo;
	private String address;

	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public URI getRecipient() {
		return recipient;
	}

	public void setRecipient(URI recipient) {
		this.recipient = recipient;
	}

	public String getInResponseTo() {
		return inResponseTo;
	}

	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	/** Address is only read from a parsed message (no caller sets it) */
	public String getAddress() {
		return address;
	}

	public String getLocalName() {
		return "SubjectConfirmationData";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "SubjectConfirmationData", null);
		XMLUtil.setAttribute(e, "NotOnOrAfter", XMLUtil.formatDate(notOnOrAfter));
		XMLUtil.setAttribute(e, "Recipient", recipient == null ? null : recipient.toString());
		XMLUtil.setAttribute(e, "InResponseTo", inResponseTo);
		XMLUtil.setAttribute(e, "Address", address);
		return e;
	}

	public static SubjectConfirmationData unmarshall(Element e) {
		SubjectConfirmationData data = new SubjectConfirmationData();
		data.notOnOrAfter = XMLUtil.parseDate(XMLUtil.getAttribute(e, "NotOnOrAfter"));
		String recipient = XMLUtil.getAttribute(e, "Recipient");
		data.recipient = recipient == null ? null : URI.create(recipient);
		data.inResponseTo = XMLUtil.getAttribute(e, "InResponseTo");
		data.address = XMLUtil.getAttribute(e, "Address");
		return data;
	}
}
