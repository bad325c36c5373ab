// Stand-in for the SAML 2.0 library's SyskeeperIAMExtensions: written from this project's callers.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container of the product's extension elements, inside samlp:Extensions.
 */
public class SyskeeperIAMExtensions implements SAMLEncodable {

	private List extensions = new ArrayList();

	public void addExtension(SAMLEncodable extension) {
		extensions.add(extension);
	}

	public List getExtensions() {
		return extensions;
	}

	public String getLocalName() {
		return "SyskeeperIAMExtensions";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, EXT_NS, "SyskeeperIAMExtensions", null);
		for (Iterator itr = extensions.iterator(); itr.hasNext();) {
			e.appendChild(((SAMLEncodable) itr.next()).marshall(doc));
		}
		return e;
	}

	/** reads the known extension elements; others are skipped */
	public static SyskeeperIAMExtensions unmarshall(Element e) {
		SyskeeperIAMExtensions exts = new SyskeeperIAMExtensions();
		for (Iterator itr = XMLUtil.getChildrenElements(e, EXT_NS, null).iterator(); itr.hasNext();) {
			Element child = (Element) itr.next();
			String name = child.getLocalName();
			if ("SessionInvalidation".equals(name)) {
				exts.addExtension(SessionInvalidation.unmarshall(child));
			} else if ("UltimateDestinationUrl".equals(name)) {
				exts.addExtension(UltimateDestinationUrl.unmarshall(child));
			} else if ("HttpParameters".equals(name)) {
				exts.addExtension(HttpParameters.unmarshall(child));
			} else if ("EncryptionInfo".equals(name)) {
				exts.addExtension(EncryptionInfo.unmarshall(child));
			}
		}
		return exts;
	}
}
