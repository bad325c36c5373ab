// Stand-in for the SAML 2.0 library's LogoutRequest: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.SignableElement;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogoutRequest extends SignableElement {

	private NameID nameID;
	private Issuer issuer;
	private List sessionIndexes = new ArrayList();

	/** an empty request, to be filled by unmarshall */
	public LogoutRequest() {
	}

	public LogoutRequest(NameID nameID, String id, Date issueInstant) {
		super(id, issueInstant);
		this.nameID = nameID;
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}

	public void addSessionIndex(SessionIndex sessionIndex) {
		sessionIndexes.add(sessionIndex);
	}

	public List getSessionIndex() {
		return sessionIndexes;
	}

	public String getLocalName() {
		return "LogoutRequest";
	}

	public Element marshall(Document doc) {
		Element e = marshallHeader(doc, SAMLP_NS);
		if (issuer != null) {
			e.appendChild(issuer.marshall(doc));
		}
		e.appendChild(nameID.marshall(doc));
		for (Iterator itr = sessionIndexes.iterator(); itr.hasNext();) {
			e.appendChild(((SessionIndex) itr.next()).marshall(doc));
		}
		return e;
	}

	/** reads a samlp:LogoutRequest element; false (and logged) when it is not one */
	public boolean unmarshall(Element element, Log log) {
		try {
			unmarshallHeader(element, SAMLP_NS);
			Element child = XMLUtil.getFirstChildElement(element, SAML_NS, "Issuer");
			issuer = child == null ? null : Issuer.unmarshall(child);
			nameID = NameID.unmarshall(XMLUtil.getRequiredChild(element, SAML_NS, "NameID"));
			for (Iterator itr = XMLUtil.getChildrenElements(element, SAMLP_NS, "SessionIndex").iterator(); itr.hasNext();) {
				addSessionIndex(SessionIndex.unmarshall((Element) itr.next()));
			}
			return true;
		} catch (RuntimeException ex) {
			if (log != null) {
				log.error("invalid LogoutRequest: " + ex);
			}
			return false;
		}
	}
}
