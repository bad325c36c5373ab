// Stand-in for the SAML 2.0 library's LogoutRequest: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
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

public class LogoutRequest implements SAMLEncodable {

	private NameID nameID;
	private String id;
	private Date issueInstant;
	private Issuer issuer;
	private List sessionIndexes = new ArrayList();
	private Signature signature;

	/** an empty request, to be filled by unmarshall */
	public LogoutRequest() {
	}

	public LogoutRequest(NameID nameID, String id, Date issueInstant) {
		this.nameID = nameID;
		this.id = id;
		this.issueInstant = issueInstant;
	}

	public String getID() {
		return id;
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

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/** signs the given element, which must be this request marshalled */
	public void sign(Element element, Log log) throws Exception {
		if (signature == null) {
			throw new IllegalStateException("no signature set on LogoutRequest " + id);
		}
		signature.sign(element, log);
	}

	public String getLocalName() {
		return "LogoutRequest";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "LogoutRequest", null);
		e.setAttributeNS(null, "ID", id);
		e.setAttributeNS(null, "Version", "2.0");
		e.setAttributeNS(null, "IssueInstant", XMLUtil.formatDate(issueInstant));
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
			XMLUtil.checkElement(element, SAMLP_NS, "LogoutRequest");
			id = XMLUtil.getRequiredAttribute(element, "ID");
			issueInstant = XMLUtil.parseDate(XMLUtil.getRequiredAttribute(element, "IssueInstant"));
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
