// Stand-in for the SAML 2.0 library's EncryptionInfo: written from this project's callers.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Algorithm, key size and key type the token is to be encrypted with.
 */
public class EncryptionInfo implements SAMLEncodable {

	private String algorithm;
	private int keySize;
	private String keyType;

	public EncryptionInfo(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getLocalName() {
		return "EncryptionInfo";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, EXT_NS, "EncryptionInfo", null);
		XMLUtil.setAttribute(e, "Algorithm", algorithm);
		e.setAttributeNS(null, "KeySize", String.valueOf(keySize));
		XMLUtil.setAttribute(e, "KeyType", keyType);
		return e;
	}

	public static EncryptionInfo unmarshall(Element e) {
		EncryptionInfo info = new EncryptionInfo(XMLUtil.getAttribute(e, "Algorithm"));
		String keySize = XMLUtil.getAttribute(e, "KeySize");
		info.keySize = keySize == null ? 0 : Integer.parseInt(keySize);
		info.keyType = XMLUtil.getAttribute(e, "KeyType");
		return info;
	}
}
