// Stand-in for the SAML 2.0 library's NameIDPolicy: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameIDPolicy implements SAMLEncodable {

	private boolean allowCreate;
	private String spNameQualifier;

	public void setAllowCreate(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}

	public String getSPNameQualifier() {
		return spNameQualifier;
	}

	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	public String getLocalName() {
		return "NameIDPolicy";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "NameIDPolicy", null);
		XMLUtil.setAttribute(e, "SPNameQualifier", spNameQualifier);
		e.setAttributeNS(null, "AllowCreate", String.valueOf(allowCreate));
		return e;
	}

	public static NameIDPolicy unmarshall(Element e) {
		NameIDPolicy policy = new NameIDPolicy();
		policy.allowCreate = "true".equals(XMLUtil.getAttribute(e, "AllowCreate"));
		policy.spNameQualifier = XMLUtil.getAttribute(e, "SPNameQualifier");
		return policy;
	}
}
