// Stand-in for the SAML 2.0 library's XMLUtil: written from this project's callers.
package com.renmeno.saml2.util;

import com.renmeno.saml2.SAMLEncodable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: parsing, writing, child lookup, attributes and xs:dateTime values.
 */
public class XMLUtil {

	private static final DatatypeFactory datatypes;

	static {
		try {
			datatypes = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/** namespace-aware parse; DOCTYPEs (and so entities) are refused */
	public static Document parseXmlInput(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(in);
	}

	/** marshals the object as the root of a new document, namespaces declared */
	public static Element toElement(SAMLEncodable encodable, Log log) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			doc.appendChild(encodable.marshall(doc));
			doc.normalizeDocument();
			return doc.getDocumentElement();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	public static byte[] toBytes(SAMLEncodable encodable, Log log) {
		return toBytes(toElement(encodable, log));
	}

	/** UTF-8 XML, not indented (so signatures stay valid) */
	public static byte[] toBytes(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	/** child elements of that namespace and local name; null matches any */
	public static List getChildrenElements(Element parent, String namespace, String localName) {
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (namespace == null || namespace.equals(n.getNamespaceURI()))
					&& (localName == null || localName.equals(n.getLocalName()))) {
				list.add(n);
			}
		}
		return list;
	}

	/** first such child element, or null */
	public static Element getFirstChildElement(Element parent, String namespace, String localName) {
		List list = getChildrenElements(parent, namespace, localName);
		return list.isEmpty() ? null : (Element) list.get(0);
	}

	public static Element getRequiredChild(Element parent, String namespace, String localName) {
		Element e = getFirstChildElement(parent, namespace, localName);
		if (e == null) {
			throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
		}
		return e;
	}

	/** checks the name and the Version (2.0) of a SAML message or assertion */
	public static void checkElement(Element e, String namespace, String localName) {
		if (!namespace.equals(e.getNamespaceURI()) || !localName.equals(e.getLocalName())) {
			throw new IllegalArgumentException("expected " + localName + ", got {" + e.getNamespaceURI() + "}" + e.getLocalName());
		}
		if (!"2.0".equals(getAttribute(e, "Version"))) {
			throw new IllegalArgumentException("unsupported Version " + getAttribute(e, "Version"));
		}
	}

	/** element with the prefix samlp, saml or sk for the SAML protocol, assertion and extension namespaces */
	public static Element createElement(Document doc, String namespace, String localName, String text) {
		String prefix = SAMLEncodable.SAMLP_NS.equals(namespace) ? "samlp:"
				: SAMLEncodable.SAML_NS.equals(namespace) ? "saml:" : "sk:";
		Element e = doc.createElementNS(namespace, prefix + localName);
		if (text != null) {
			e.appendChild(doc.createTextNode(text));
		}
		return e;
	}

	/** sets an unqualified attribute unless the value is null */
	public static void setAttribute(Element e, String name, String value) {
		if (value != null) {
			e.setAttributeNS(null, name, value);
		}
	}

	/** an unqualified attribute, null when absent */
	public static String getAttribute(Element e, String name) {
		return e.hasAttributeNS(null, name) ? e.getAttributeNS(null, name) : null;
	}

	public static String getRequiredAttribute(Element e, String name) {
		String value = getAttribute(e, name);
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("no " + name + " on " + e.getLocalName());
		}
		return value;
	}

	/** xs:dateTime in UTC, null for null */
	public static String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		return datatypes.newXMLGregorianCalendar(cal).toXMLFormat();
	}

	/** parses xs:dateTime, null for null */
	public static Date parseDate(String value) {
		return value == null ? null : datatypes.newXMLGregorianCalendar(value.trim()).toGregorianCalendar().getTime();
	}
}
