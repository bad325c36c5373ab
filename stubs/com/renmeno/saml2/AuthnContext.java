// Stand-in for the SAML 2.0 library's AuthnContext: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.authn.pword.AuthenticationContextDeclaration;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AuthnContext holding an authentication context declaration (by value).
 */
public class AuthnContext implements SAMLEncodable {

	private AuthenticationContextDeclaration authnContextDecl;

	public void setAuthnContextDecl(AuthenticationContextDeclaration authnContextDecl) {
		this.authnContextDecl = authnContextDecl;
	}

	public String getLocalName() {
		return "AuthnContext";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "AuthnContext", null);
		if (authnContextDecl != null) {
			Element decl = XMLUtil.createElement(doc, SAML_NS, "AuthnContextDecl", null);
			decl.appendChild(authnContextDecl.marshall(doc));
			e.appendChild(decl);
		}
		return e;
	}
}
