// Stand-in for the SAML 2.0 library's AuthnStatement: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnStatement implements Statement {

	private AuthnContext authnContext;
	private Date authnInstant;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;

	public AuthnStatement(AuthnContext authnContext, Date authnInstant) {
		this.authnContext = authnContext;
		this.authnInstant = authnInstant;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/** SessionNotOnOrAfter is only read from a parsed message (no caller sets it) */
	public Date getSessionNotOnOrAfter() {
		return sessionNotOnOrAfter;
	}

	public String getLocalName() {
		return "AuthnStatement";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "AuthnStatement", null);
		XMLUtil.setAttribute(e, "AuthnInstant", XMLUtil.formatDate(authnInstant));
		XMLUtil.setAttribute(e, "SessionIndex", sessionIndex);
		XMLUtil.setAttribute(e, "SessionNotOnOrAfter", XMLUtil.formatDate(sessionNotOnOrAfter));
		e.appendChild(authnContext.marshall(doc));
		return e;
	}

	/** the declaration inside AuthnContext is not read back (no caller reads it) */
	public static AuthnStatement unmarshall(Element e) {
		AuthnStatement statement = new AuthnStatement(new AuthnContext(),
				XMLUtil.parseDate(XMLUtil.getRequiredAttribute(e, "AuthnInstant")));
		statement.sessionIndex = XMLUtil.getAttribute(e, "SessionIndex");
		statement.sessionNotOnOrAfter = XMLUtil.parseDate(XMLUtil.getAttribute(e, "SessionNotOnOrAfter"));
		return statement;
	}
}
