// Stand-in for the SAML 2.0 library's HttpParameters: written from this project's callers.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request parameters carried along, one Parameter element (Name attribute, text value) each.
 */
public class HttpParameters implements SAMLEncodable {

	private Map parameters;

	public HttpParameters(Map parameters) {
		this.parameters = parameters;
	}

	public String getLocalName() {
		return "HttpParameters";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, EXT_NS, "HttpParameters", null);
		for (Iterator itr = parameters.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			Element p = XMLUtil.createElement(doc, EXT_NS, "Parameter", String.valueOf(entry.getValue()));
			p.setAttributeNS(null, "Name", String.valueOf(entry.getKey()));
			e.appendChild(p);
		}
		return e;
	}

	public static HttpParameters unmarshall(Element e) {
		Map parameters = new HashMap();
		for (Iterator itr = XMLUtil.getChildrenElements(e, EXT_NS, "Parameter").iterator(); itr.hasNext();) {
			Element p = (Element) itr.next();
			parameters.put(p.getAttributeNS(null, "Name"), p.getTextContent());
		}
		return new HttpParameters(parameters);
	}
}
