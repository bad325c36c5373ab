// Stand-in for the SAML 2.0 library's SessionInvalidation: written from this project's callers.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Where (URL) and how (KeepOne) the requester's session is to be invalidated.
 */
public class SessionInvalidation implements SAMLEncodable {

	private boolean keepOne;
	private String url;
	private String sessionid;

	public SessionInvalidation(boolean keepOne) {
		this.keepOne = keepOne;
	}

	public boolean isKeepOne() {
		return keepOne;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/** SessionID is only read from a parsed message (no caller sets it) */
	public String getSessionid() {
		return sessionid;
	}

	public String getLocalName() {
		return "SessionInvalidation";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, EXT_NS, "SessionInvalidation", null);
		e.setAttributeNS(null, "KeepOne", String.valueOf(keepOne));
		XMLUtil.setAttribute(e, "URL", url);
		XMLUtil.setAttribute(e, "SessionID", sessionid);
		return e;
	}

	public static SessionInvalidation unmarshall(Element e) {
		SessionInvalidation si = new SessionInvalidation("true".equals(XMLUtil.getAttribute(e, "KeepOne")));
		si.url = XMLUtil.getAttribute(e, "URL");
		si.sessionid = XMLUtil.getAttribute(e, "SessionID");
		return si;
	}
}
