// Stand-in for the SAML 2.0 library's SubjectConfirmation: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectConfirmation implements SAMLEncodable {

	public static final URI BEARER = URI.create("urn:oasis:names:tc:SAML:2.0:cm:bearer");

	private URI method;
	private NameID nameID;
	private SubjectConfirmationData subjectConfirmationData;

	public SubjectConfirmation(URI method) {
		this.method = method;
	}

	public void setNameID(NameID nameID) {
		this.nameID = nameID;
	}

	public SubjectConfirmationData getSubjectConfirmationData() {
		return subjectConfirmationData;
	}

	public void setSubjectConfirmationData(SubjectConfirmationData subjectConfirmationData) {
		this.subjectConfirmationData = subjectConfirmationData;
	}

	public String getLocalName() {
		return "SubjectConfirmation";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "SubjectConfirmation", null);
		e.setAttributeNS(null, "Method", method.toString());
		if (nameID != null) {
			e.appendChild(nameID.marshall(doc));
		}
		if (subjectConfirmationData != null) {
			e.appendChild(subjectConfirmationData.marshall(doc));
		}
		return e;
	}

	public static SubjectConfirmation unmarshall(Element e) {
		SubjectConfirmation sc = new SubjectConfirmation(URI.create(XMLUtil.getRequiredAttribute(e, "Method")));
		Element nameID = XMLUtil.getFirstChildElement(e, SAML_NS, "NameID");
		if (nameID != null) {
			sc.setNameID(NameID.unmarshall(nameID));
		}
		Element data = XMLUtil.getFirstChildElement(e, SAML_NS, "SubjectConfirmationData");
		if (data != null) {
			sc.setSubjectConfirmationData(SubjectConfirmationData.unmarshall(data));
		}
		return sc;
	}
}
