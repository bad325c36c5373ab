// Stand-in for the SAML 2.0 library's Signature: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Enveloped XML signature over a SAML element, referenced by its ID attribute;
 * the KeyInfo names the signer's certificate by its subject key identifier.
 * A Signer signs, a Verifier checks against the certificates of a trust store.
 */
public abstract class Signature {

	static {
		Init.init();
	}

	protected XMLSignature xmlSignature;

	public XMLSignature getXMLSignature() {
		return xmlSignature;
	}

	public void sign(Element element, Log log) throws Exception {
		throw new UnsupportedOperationException("only a Signature.Signer signs");
	}

	public boolean verifySignature(Element signature, Log log) throws Exception {
		throw new UnsupportedOperationException("only a Signature.Verifier verifies");
	}

	/**
	 * the certificate's subject key identifier; for a certificate without that
	 * extension, the SHA-1 hash of its public key bits (RFC 5280, 4.2.1.2)
	 */
	public static byte[] getSKIBytesFromCert(X509Certificate cert) {
		try {
			if (cert.getExtensionValue(XMLX509SKI.SKI_OID) != null) {
				return XMLX509SKI.getSKIBytesFromCert(cert);
			}
			byte[] key = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
			return MessageDigest.getInstance("SHA-1").digest(key);
		} catch (Exception ex) {
			throw new IllegalArgumentException("no key identifier for " + cert.getSubjectX500Principal() + ": " + ex);
		}
	}

	public static class Signer extends Signature {

		private PrivateKey privateKey;
		private byte[] ski;
		private String sigAlg;

		/**
		 * @param sigAlg XML signature algorithm URI, e.g. http://www.w3.org/2000/09/xmldsig#rsa-sha1
		 */
		public Signer(PrivateKey privateKey, byte[] ski, String sigAlg) {
			this.privateKey = privateKey;
			this.ski = ski;
			this.sigAlg = sigAlg;
		}

		/** signs the element in place: ds:Signature goes right after its Issuer (or first) */
		public void sign(Element element, Log log) throws Exception {
			Document doc = element.getOwnerDocument();
			String id = XMLUtil.getRequiredAttribute(element, "ID");
			element.setIdAttributeNS(null, "ID", true);
			xmlSignature = new XMLSignature(doc, "", sigAlg, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			Element issuer = XMLUtil.getFirstChildElement(element, SAMLEncodable.SAML_NS, "Issuer");
			element.insertBefore(xmlSignature.getElement(), issuer == null ? element.getFirstChild() : issuer.getNextSibling());
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			xmlSignature.addDocument("#" + id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
			X509Data x509Data = new X509Data(doc);
			x509Data.addSKI(ski);
			xmlSignature.getKeyInfo().add(x509Data);
			xmlSignature.sign(privateKey);
		}
	}

	public static class Verifier extends Signature {

		private KeyStore trusted;

		public Verifier(KeyStore trusted) {
			this.trusted = trusted;
		}

		/**
		 * checks a ds:Signature element: it must reference exactly its parent
		 * element (by ID) and be made with the key of a trusted certificate,
		 * found by the subject key identifier in its KeyInfo
		 */
		public boolean verifySignature(Element signature, Log log) throws Exception {
			Element parent = (Element) signature.getParentNode();
			String id = parent.getAttributeNS(null, "ID");
			if (id.length() > 0) {
				parent.setIdAttributeNS(null, "ID", true);
			}
			xmlSignature = new XMLSignature(signature, "", true);
			SignedInfo signedInfo = xmlSignature.getSignedInfo();
			if (id.length() == 0 || signedInfo.getLength() != 1 || !("#" + id).equals(signedInfo.item(0).getURI())) {
				error(log, "the signature does not reference its parent element " + parent.getLocalName());
				return false;
			}
			KeyInfo keyInfo = xmlSignature.getKeyInfo();
			if (keyInfo == null || !keyInfo.containsX509Data() || !keyInfo.itemX509Data(0).containsSKI()) {
				error(log, "the signature names no subject key identifier");
				return false;
			}
			X509Certificate cert = findCertificate(keyInfo.itemX509Data(0).itemSKI(0).getSKIBytes());
			if (cert == null) {
				error(log, "no trusted certificate for the signature of " + id);
				return false;
			}
			if (!xmlSignature.checkSignatureValue(cert)) {
				error(log, "the signature of " + id + " does not verify with " + cert.getSubjectX500Principal());
				return false;
			}
			return true;
		}

		private X509Certificate findCertificate(byte[] ski) throws Exception {
			for (Enumeration e = trusted.aliases(); e.hasMoreElements();) {
				Certificate cert = trusted.getCertificate((String) e.nextElement());
				if (cert instanceof X509Certificate
						&& Arrays.equals(ski, getSKIBytesFromCert((X509Certificate) cert))) {
					return (X509Certificate) cert;
				}
			}
			return null;
		}

		private static void error(Log log, String msg) {
			if (log != null) {
				log.error(msg);
			}
		}
	}
}
