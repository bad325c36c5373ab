// Stand-in for the SAML 2.0 library's AuthnRequest: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.SignableElement;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnRequest extends SignableElement {

	private Issuer issuer;
	private URI assertionConsumerServiceURL;
	private NameIDPolicy nameIDPolicy;
	private Extensions extensions;

	/** an empty request, to be filled by unmarshall */
	public AuthnRequest() {
	}

	public AuthnRequest(String id, Date issueInstant) {
		super(id, issueInstant);
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}

	public URI getAssertionConsumerServiceURL() {
		return assertionConsumerServiceURL;
	}

	public void setAssertionConsumerServiceURL(URI assertionConsumerServiceURL) {
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}

	/** null when the request has none */
	public NameIDPolicy getNameIDPolicy() {
		return nameIDPolicy;
	}

	public void setNameIDPolicy(NameIDPolicy nameIDPolicy) {
		this.nameIDPolicy = nameIDPolicy;
	}

	/** null when the request has none */
	public Extensions getExtensions() {
		return extensions;
	}

	public void setExtensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public String getLocalName() {
		return "AuthnRequest";
	}

	public Element marshall(Document doc) {
		Element e = marshallHeader(doc, SAMLP_NS);
		XMLUtil.setAttribute(e, "AssertionConsumerServiceURL",
				assertionConsumerServiceURL == null ? null : assertionConsumerServiceURL.toString());
		if (issuer != null) {
			e.appendChild(issuer.marshall(doc));
		}
		if (extensions != null) {
			e.appendChild(extensions.marshall(doc));
		}
		if (nameIDPolicy != null) {
			e.appendChild(nameIDPolicy.marshall(doc));
		}
		return e;
	}

	/** reads a samlp:AuthnRequest element; false (and logged) when it is not one */
	public boolean unmarshall(Element element, Log log) {
		try {
			unmarshallHeader(element, SAMLP_NS);
			String acs = XMLUtil.getAttribute(element, "AssertionConsumerServiceURL");
			assertionConsumerServiceURL = acs == null ? null : URI.create(acs);
			Element child = XMLUtil.getFirstChildElement(element, SAML_NS, "Issuer");
			issuer = child == null ? null : Issuer.unmarshall(child);
			child = XMLUtil.getFirstChildElement(element, SAMLP_NS, "Extensions");
			extensions = child == null ? null : Extensions.unmarshall(child);
			child = XMLUtil.getFirstChildElement(element, SAMLP_NS, "NameIDPolicy");
			nameIDPolicy = child == null ? null : NameIDPolicy.unmarshall(child);
			return true;
		} catch (RuntimeException ex) {
			if (log != null) {
				log.error("invalid AuthnRequest: " + ex);
			}
			return false;
		}
	}
}
