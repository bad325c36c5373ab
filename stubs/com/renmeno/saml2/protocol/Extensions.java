// Stand-in for the SAML 2.0 library's Extensions: written from this project's callers.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * samlp:Extensions; on reading, only the product's SyskeeperIAMExtensions is kept.
 */
public class Extensions implements SAMLEncodable {

	private List extensions = new ArrayList();

	public Extensions() {
	}

	public Extensions(SAMLEncodable extension) {
		addExtension(extension);
	}

	public void addExtension(SAMLEncodable extension) {
		extensions.add(extension);
	}

	public List getExtensions() {
		return extensions;
	}

	public String getLocalName() {
		return "Extensions";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAMLP_NS, "Extensions", null);
		for (Iterator itr = extensions.iterator(); itr.hasNext();) {
			e.appendChild(((SAMLEncodable) itr.next()).marshall(doc));
		}
		return e;
	}

	public static Extensions unmarshall(Element e) {
		Extensions extensions = new Extensions();
		for (Iterator itr = XMLUtil.getChildrenElements(e, EXT_NS, "SyskeeperIAMExtensions").iterator(); itr.hasNext();) {
			extensions.addExtension(SyskeeperIAMExtensions.unmarshall((Element) itr.next()));
		}
		return extensions;
	}
}
