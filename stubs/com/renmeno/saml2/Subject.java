// Stand-in for the SAML 2.0 library's Subject: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Subject implements SAMLEncodable {

	private NameID nameID;
	private List subjectConfirmations = new ArrayList();

	public NameID getNameID() {
		return nameID;
	}

	public void setNameID(NameID nameID) {
		this.nameID = nameID;
	}

	public void addSubjectConfirmation(SubjectConfirmation subjectConfirmation) {
		subjectConfirmations.add(subjectConfirmation);
	}

	public List getSubjectConfirmation() {
		return subjectConfirmations;
	}

	public String getLocalName() {
		return "Subject";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "Subject", null);
		if (nameID != null) {
			e.appendChild(nameID.marshall(doc));
		}
		for (Iterator itr = subjectConfirmations.iterator(); itr.hasNext();) {
			e.appendChild(((SubjectConfirmation) itr.next()).marshall(doc));
		}
		return e;
	}

	public static Subject unmarshall(Element e) {
		Subject subject = new Subject();
		Element nameID = XMLUtil.getFirstChildElement(e, SAML_NS, "NameID");
		if (nameID != null) {
			subject.setNameID(NameID.unmarshall(nameID));
		}
		for (Iterator itr = XMLUtil.getChildrenElements(e, SAML_NS, "SubjectConfirmation").iterator(); itr.hasNext();) {
			subject.addSubjectConfirmation(SubjectConfirmation.unmarshall((Element) itr.next()));
		}
		return subject;
	}
}
