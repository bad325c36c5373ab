/*
 * Builds, signs, sends and reads SAML 2.0 messages for browser single sign-on and single logout
 * over the HTTP-Redirect and HTTP-POST bindings, plus one direct server-to-server logout call.
 * Outgoing messages are built as library model objects and turned into bytes. For Redirect, the
 * binding signs the query with setSigningInfo. For POST and direct calls, the message is first
 * turned into a DOM element and an XML signature is applied to it. Each outgoing request is
 * registered under a fresh relay state in a static TransactionManager, and the response readers
 * later look it up through the RelayState request parameter. Every inbound message passes through
 * parseInbound, which checks signatures before anything is unmarshalled.
 */
package com.renmeno.eam.saml;

import com.renmeno.eam.Common;
import com.renmeno.eam.EAMFilter;
import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.AuthnContext;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.Statement;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.authn.RestrictedLength;
import com.renmeno.saml2.authn.RestrictedPassword;
import com.renmeno.saml2.authn.pword.AuthenticationContextDeclaration;
import com.renmeno.saml2.authn.pword.Authenticator;
import com.renmeno.saml2.authn.pword.AuthnMethod;
import com.renmeno.saml2.binding.HttpPost;
import com.renmeno.saml2.binding.HttpRedirect;
import com.renmeno.saml2.binding.Samlv2Binding;
import com.renmeno.saml2.exception.InvalidResourceException;
import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.exception.Samlv2Exception;
import com.renmeno.saml2.ext.EncryptionInfo;
import com.renmeno.saml2.ext.HttpParameters;
import com.renmeno.saml2.ext.SessionInvalidation;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.AuthnRequest;
import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.protocol.LogoutRequest;
import com.renmeno.saml2.protocol.NameIDPolicy;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.SessionIndex;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.saml2.protocol.StatusMessage;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.IdGenerator;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Web Browser SSO Profile main class
 *
 */
public class WebBrowserSSO {

	/**
	 * Configured in the constructor to log at every level, and passed to each XMLUtil, sign and
	 * unmarshall call.
	 */
	private Log logger;
	/**
	 * Source of the IssueInstant of every message built here, and of the date handed to response
	 * checks; it is set from Common.getTime() when the instance is built.
	 */
	private MeanTime meanTime = new MeanTime();
	/**
	 * Static, so a response read by one instance can find a request sent by another. Entries are
	 * keyed by relay state and hold the request ID and an optional recipient URL.
	 */
	private static final TransactionManager transactionManager = new TransactionManager(); 

	/**
	 * Expiration time (milliseconds)
	 */
	public static final long EXPIRATION = 600 * 1000L;
	/**
	 * Signature algorithm URIs for DSA and RSA with SHA-1, in the form taken by the sigAlg
	 * parameters below.
	 */
	public static final String SHA1WITHDSA = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	public static final String SHA1WITHRSA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	/**
	 * Each instance takes its own time snapshot, so messages built by separate instances may carry
	 * different bases for their dates.
	 */
	public WebBrowserSSO() {
		meanTime.setTime(Common.getTime());
		SimpleLog logger = new SimpleLog(WebBrowserSSO.class.getName());
		logger.setLevel(SimpleLog.LOG_LEVEL_ALL);
		this.logger = logger;
	}

	/**
	 * complies with the Binding for the Redirect
	 *
	 * @param response
	 * @param identity
	 * @param sessionIdx
	 * @param ssoServerURL
	 * @param privateKey
	 * @param sigAlg
	 */
	public void sendRedirectLogoutRequest(HttpServletResponse response,
			String issuer, String identity, String sessionIdx, String ssoServerURL,
			PrivateKey privateKey, String sigAlg) {
		// The XML is left unsigned here, because the Redirect binding signs the encoded query with
		// the key and sigAlg given in setSigningInfo. Unlike the POST and direct variants, a
		// session index is added even when sessionIdx is null.
		LogoutRequest logoutRequest = new LogoutRequest(new NameID(identity),
				IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		String relayState = Samlv2Binding.generateRelayState();
		byte[] nodeBytes = XMLUtil.toBytes(logoutRequest, logger);
		HttpRedirect samlv2Binding = new HttpRedirect();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, ssoServerURL);
		// Registered only after the redirect is written, with a null recipient, since
		// parseLogoutResponse checks only that the relay state is known.
		transactionManager.register(relayState, logoutRequest.getID(), null);
	}

	/**
	 * complies with the Binding for the POST
	 */
	public void postLogoutRequest(HttpServletResponse response, Writer writer,
			String issuer, String identity, String sessionIdx, String ssoServerURL,
			PrivateKey privateKey, X509Certificate cert, String sigAlg) {

		// Same request as the Redirect variant, but it carries an enveloped XML signature built
		// from the key and the certificate's subject key identifier.
		LogoutRequest logoutRequest = new LogoutRequest(new NameID(identity),
				IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		if (sessionIdx != null) {
			logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		}
		logoutRequest.setSignature(new Signature.Signer(privateKey,
				Signature.getSKIBytesFromCert(cert), sigAlg));
		Element logoutElement = XMLUtil.toElement(logoutRequest, logger);
		try {
			logoutRequest.sign(logoutElement, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		String relayState = Samlv2Binding.generateRelayState();
		// Bytes are taken from the signed DOM element, not from the model object as in the
		// Redirect variant; re-serialising the object would drop the signature applied to
		// logoutElement.
		byte[] nodeBytes = XMLUtil.toBytes(logoutElement);
		HttpPost samlv2Binding = new HttpPost();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		// The binding writes the auto-posting form through the given writer, with the relay state
		// as a companion field.
		samlv2Binding.binding(response, writer, ssoServerURL);
		transactionManager.register(relayState, logoutRequest.getID(), null);
	}

	/**
	 * sends the signed logout request directly to the SSO server and
	 * verifies the returned response
	 */
	public void doLogoutDirect(String issuer, String identity,
			String sessionIdx, String ssoServerURL, PrivateKey privateKey,
			X509Certificate cert, KeyStore certs, String sigAlg)
			throws Exception {

		// Back-channel logout: the request is built and signed exactly as in postLogoutRequest,
		// but is sent by this server rather than through the browser, so no relay state or
		// transaction is created.
		LogoutRequest logoutRequest = new LogoutRequest(new NameID(identity),
				IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		if (sessionIdx != null) {
			logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		}
		logoutRequest.setSignature(new Signature.Signer(privateKey,
				Signature.getSKIBytesFromCert(cert), sigAlg));
		Element logoutElement = XMLUtil.toElement(logoutRequest, logger);
		try {
			logoutRequest.sign(logoutElement, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}

		byte[] nodeBytes = XMLUtil.toBytes(logoutElement);
		// Form body of the form SAMLRequest=<value>, where the value is the Base64 of the signed
		// XML, URL-encoded as UTF-8; for example, Base64 characters '+', '/' and '=' become %2B,
		// %2F and %3D.
		String body = new StringBuffer().append("SAMLRequest").
			append('=').append(URLEncoder.encode(SunBase64.byteArrayToBase64(nodeBytes),"utf-8")).toString();
		byte[] data = Common.getContent(ssoServerURL, true, body);
		// A null reply ends the call with a message-less Exception. A non-null reply is treated as
		// Base64 text of the response XML and decoded.
		if (data == null) {
			throw new Exception();
		}
		data = SunBase64.base64ToByteArray(new String(data));
		
		Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
		Element root = doc.getDocumentElement();
		// Signatures are checked before unmarshalling, so an unsigned or badly signed reply throws
		// before its status is read.
		verifySignatures(root, certs);
		Response response = new Response();
		if (response.unmarshall(root, logger)) {
			// The method returns normally only for a well-formed response with the SUCCESS status
			// code; an unmarshall failure or any other status falls through to the plain Exception
			// below.
			if (StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
				return;
			}
		}
		throw new Exception();
	}

	/**
	 * verifies the signatures of a message; the message itself or each of
	 * its assertions has to carry a valid signature
	 */
	private void verifySignatures(Element root, KeyStore certs) throws Exception {
		// A message-level signature is enough: if at least one Signature child of the root
		// verifies, the assertions are not examined. A failing signature throws inside
		// verifyChildSignatures rather than returning zero.
		if (verifyChildSignatures(root, certs) > 0) {
			return;
		}
		// Without a message signature, there must be at least one Assertion child, and each of
		// them must carry at least one valid signature. For example, a Response with no Signature
		// and two assertions, where only the first is signed, throws on the second.
		List assertions = XMLUtil.getChildrenElements(root, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
		if (assertions == null || assertions.isEmpty()) {
			throw new Exception();
		}
		Iterator itr = assertions.iterator();
		while (itr.hasNext()) {
			if (verifyChildSignatures((Element) itr.next(), certs) == 0) {
				throw new Exception();
			}
		}
	}

	/**
	 * Returns how many Signature children of parent verified, or zero when there are none. A new
	 * Verifier is built for each one against the whole key store, and the first failure throws an
	 * Exception whose message is that signature's ID.
	 */
	private int verifyChildSignatures(Element parent, KeyStore certs) throws Exception {
		List signatures = XMLUtil.getChildrenElements(parent, "http://www.w3.org/2000/09/xmldsig#", "Signature");
		int count = 0;
		if (signatures != null) {
			Iterator itr = signatures.iterator();
			while (itr.hasNext()) {
				Element signature = (Element) itr.next();
				Signature sig = new Signature.Verifier(certs);
				if (!sig.verifySignature(signature, logger)) {
					throw new Exception(sig.getXMLSignature().getId());
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Logout Request Info Reader
	 */
	public LogoutRequestInfo parseLogoutRequest(HttpServletRequest request,
			KeyStore certs, X509Certificate cert) {
		// Any decoding or signature failure becomes a ResponderException. An element that does not
		// unmarshall as a LogoutRequest yields null. Inbound requests are not matched against the
		// transaction store.
		Element root = null;
		try {
			root = parseInbound(request, certs, cert, "SAMLRequest");
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		LogoutRequest logoutRequest = new LogoutRequest();
		if (logoutRequest.unmarshall(root, logger)) {
			LogoutRequestInfo logoutRequestInfo = new LogoutRequestInfo();
			logoutRequestInfo.parse(logoutRequest);
			return logoutRequestInfo;
		} else {
			return null;
		}
	}

	/**
	 * complies with the Binding for the Redirect
	 *
	 * @param response
	 * @param relayState
	 */
	public void sendRedirectSuccess(HttpServletResponse response,
			String relayState, String action, PrivateKey privateKey, String sigAlg) {
		// The success response has no XML signature; as with the Redirect logout request, the
		// binding signs the query. The caller supplies the relay state so it can echo the one
		// received with the request.
		Status status = new Status(new StatusCode(StatusCode.SUCCESS));
		Response samlResponse = new Response(status, IdGenerator.generateId(),meanTime.getDate());
		byte[] nodeBytes = XMLUtil.toBytes(samlResponse, logger);
		HttpRedirect samlv2Binding = new HttpRedirect();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, action);
	}

	/**
	 * generate Success response for the POST
	 *
	 * @param privateKey
	 * @param cert
	 * @return
	 */
	public byte[] generateSuccess(PrivateKey privateKey, X509Certificate cert, String sigAlg) {
		// Here the element is made before the signer is attached; sign then places the signature
		// into responseEl, which is why its bytes are returned rather than the object's.
		Status status = new Status(new StatusCode(StatusCode.SUCCESS));
		Response samlResponse = new Response(status, IdGenerator.generateId(),meanTime.getDate());
		Element responseEl = XMLUtil.toElement(samlResponse, logger);
		samlResponse.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		try {
			samlResponse.sign(responseEl, logger);
		} catch(Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		return XMLUtil.toBytes(responseEl);
	}

	/**
	 * generate error response for the POST
	 *
	 * @param ex
	 * @param privateKey
	 * @param cert
	 * @return
	 */
	public byte[] generateError(Samlv2Exception ex, PrivateKey privateKey,
			X509Certificate cert, String sigAlg) {
		// Uses the exception's own SAML status code and message as the response status.
		return generateError(ex.getStatusCode(), ex.getMessage(), privateKey,
				cert, sigAlg);
	}

	/**
	 * generate error response for the POST
	 *
	 * @param errorCode
	 * @param msg
	 * @param privateKey
	 * @param cert
	 * @return
	 */
	public byte[] generateError(URI errorCode, String msg,
			PrivateKey privateKey, X509Certificate cert, String sigAlg) {
		// A StatusMessage is added only when msg is non-null; the status code is always set from
		// errorCode.
		Status status = new Status(new StatusCode(errorCode));
		if (msg != null) {
			status.setStatusMessage(new StatusMessage(msg));
		}
		Response samlResponse = new Response(status, IdGenerator.generateId(),
				meanTime.getDate());
		samlResponse.setSignature(new Signature.Signer(privateKey,Signature.getSKIBytesFromCert(cert), sigAlg));
		Element responseEl = XMLUtil.toElement(samlResponse, logger);
		try {
			samlResponse.sign(responseEl, logger);
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		return XMLUtil.toBytes(responseEl);
	}

	/**
	 * complies with the Binding for the POST
	 *
	 * @param response
	 * @param returnURL
	 * @param ex
	 * @param relayState
	 * @param privateKey
	 * @param cert
	 */
	public void postError(HttpServletResponse response, String returnURL,
			Samlv2Exception ex, String relayState, PrivateKey privateKey,
			X509Certificate cert, String sigAlg) {
		// Shorthand for the URI-based overload, using the exception's status code and message.
		postError(response, returnURL, ex.getStatusCode(), ex.getMessage(),
				relayState, privateKey, cert, sigAlg);
	}

	/**
	 * complies with the Binding for the POST
	 *
	 * @param response
	 * @param returnURL
	 * @param errorCode
	 * @param msg
	 * @param relayState
	 * @param privateKey
	 * @param cert
	 */
	public void postError(HttpServletResponse response, String returnURL,
			URI errorCode, String msg, String relayState,
			PrivateKey privateKey, X509Certificate cert, String sigAlg) {
		// The signed error from generateError is posted to returnURL; passing a null writer leaves
		// the binding to write through the servlet response.
		byte[] nodeBytes = generateError(errorCode, msg, privateKey, cert, sigAlg);
		HttpPost samlv2Binding = new HttpPost();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, null, returnURL);
	}

	/**
	 * complies with the Binding for the POST
	 *
	 * @param response
	 * @param returnURL
	 * @param nextURL
	 * @param errorCode
	 * @param msg
	 * @param relayState
	 * @param privateKey
	 * @param cert
	 */
	public void postError(HttpServletResponse response, String returnURL,
			String nextURL, URI errorCode, String msg, String relayState,
			PrivateKey privateKey, X509Certificate cert, String sigAlg) {
		// Same as the overload above, except that nextURL is also handed to the four-argument
		// binding call.
		byte[] nodeBytes = generateError(errorCode, msg, privateKey, cert, sigAlg);
				HttpPost samlv2Binding = new HttpPost();
				samlv2Binding.setData("SAMLResponse", nodeBytes);
				samlv2Binding.setRelayState(relayState);
				samlv2Binding.binding(response, null, returnURL, nextURL);
	}

	/**
	 * complies with the Binding for the POST
	 *
	 * @param response
	 * @param action
	 * @param identity
	 * @param requestId
	 * @param recipient
	 * @param privateKey
	 * @param cert
	 */
	public void postAuthnResponse(HttpServletResponse response, String issuer, String action, String identity,
			String requestId, String recipient, String relayState, String sessionIdx, 
			PrivateKey privateKey, X509Certificate cert, String sigAlg) {

		// One date serves as the AuthnInstant, the assertion IssueInstant and the response
		// IssueInstant. The bearer confirmation expires EXPIRATION later: an issue time of
		// 12:00:00.000 gives NotOnOrAfter 12:10:00.000.
		Date issueDate = meanTime.getDate();

		Issuer _issuer = new Issuer(issuer);
		// The action URL is both the confirmation Recipient and the POST target. The recipient
		// parameter, in contrast, goes only into the response's UltimateDestinationUrl extension
		// through generateSimpleResponse.
		Subject subject = generateSimpleSubject(identity, requestId, action, new Date(issueDate.getTime() + EXPIRATION));
		AuthnStatement statement = new AuthnStatement(
		generatePasswordContext(), issueDate);
		statement.setSessionIndex(sessionIdx);

		//Make Assertion
		Assertion assertion = generateSimpleAssertion(_issuer, subject, statement, issueDate);
		assertion.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));

		//Make Response
		Response samlResponse = generateSimpleResponse(assertion, issueDate, recipient);

		Element responseEl = XMLUtil.toElement(samlResponse, logger);
		try {
			// Only the embedded assertion is signed, found as the first Assertion child of the
			// response element. The outer Response stays unsigned, which is the case the
			// assertion-level branch of verifySignatures accepts.
			assertion.sign(XMLUtil.getFirstChildElement(responseEl, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion"), logger);
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		byte[] nodeBytes = XMLUtil.toBytes(responseEl);
		HttpPost samlv2Binding = new HttpPost();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, null, action);
	}

	/**
	 * complies with the Binding for the Redirect
	 *
	 * @param response
	 * @param ssoServerURL
	 * @param issuerName
	 * @param tokenType
	 * @param returnURL
	 * @param nextURL
	 * @param parameters
	 * @param alg
	 * @param keySize
	 * @param privateKey
	 * @param sigAlg
	 */
	public void sendRedirectAuthnRequest(HttpServletResponse response, String ssoServerURL, String issuerName,
			int tokenType, String logoutURL, boolean keepOne, String returnURL, String nextURL, Map parameters, 
			String keyType, String alg, int keySize, PrivateKey privateKey, String sigAlg) {
		//Make AuthnRequest
		AuthnRequest authnRequest = generateAuthnRequest(issuerName, tokenType, logoutURL, keepOne, returnURL, nextURL, 
									parameters, keyType, alg, keySize);
		// The relay state is made here and reused as the transaction key, so the response's
		// RelayState parameter can find this request.
		String relayState = Samlv2Binding.generateRelayState();
		byte[] nodeBytes = XMLUtil.toBytes(authnRequest, logger);
		HttpRedirect samlv2Binding = new HttpRedirect();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, ssoServerURL);		
		// The request ID and AssertionConsumerServiceURL (returnURL) are stored;
		// parseAuthnResponse later passes them to AuthnResponseInfo.parse as the expected request
		// ID and recipient.
		transactionManager.register(relayState, authnRequest.getID(), authnRequest.getAssertionConsumerServiceURL());
	}

	/**
	 * make the Authn request
	 *
	 * @param issuerName
	 * @param tokenType
	 * @param returnURL
	 * @param nextURL
	 * @param parameters
	 * @param alg
	 * @param keySize
	 * @return
	 */
	protected AuthnRequest generateAuthnRequest(String issuerName,
			int tokenType, String logoutURL, boolean keepOne, String returnURL, String nextURL, Map parameters, 
			String keyType, String alg, int keySize) {
		// Shared by both AuthnRequest senders. URI.create throws IllegalArgumentException for a
		// malformed returnURL and NullPointerException for a null one.
		Date issueDate = meanTime.getDate();
		AuthnRequest authnRequest = new AuthnRequest(IdGenerator.generateId(), issueDate);
		Issuer issuer = new Issuer(issuerName);
		authnRequest.setIssuer(issuer);
		authnRequest.setAssertionConsumerServiceURL(URI.create(returnURL));
		NameIDPolicy nameIDPolicy = new NameIDPolicy();
		nameIDPolicy.setAllowCreate(true);
		// Only tokenType 1 or 2 is accepted. 1 sets the persistent identifier string and 2 the
		// entity one as SPNameQualifier; any other value, such as 3, throws
		// InvalidResourceException("TokenType=3").
		if (tokenType == 2) {
			nameIDPolicy.setSPNameQualifier(Identifiers.NAMEID_ENTITY.toString());
		} else if (tokenType == 1) {
			nameIDPolicy.setSPNameQualifier(Identifiers.NAMEID_PERSISTENT.toString());
		} else {
			throw new InvalidResourceException("TokenType=" + tokenType);
		}
		authnRequest.setNameIDPolicy(nameIDPolicy);
		Extensions extensions = new Extensions();
		SyskeeperIAMExtensions skExtensions = new SyskeeperIAMExtensions();
		// The session invalidation extension carries keepOne and the logout URL, and the
		// destination extension carries nextURL; both are always added.
		SessionInvalidation sessionInvalidation = new SessionInvalidation(keepOne);
		sessionInvalidation.setURL(logoutURL);
		UltimateDestinationUrl ultimateDestinationUrl = new UltimateDestinationUrl(nextURL);
		skExtensions.addExtension(sessionInvalidation);
		skExtensions.addExtension(ultimateDestinationUrl);
		// The HTTP parameters extension is added only for a non-null, non-empty map, so an empty
		// map produces no element at all.
		if (parameters != null && parameters.size()>0) {
			HttpParameters httpParameters = new HttpParameters(parameters);
			skExtensions.addExtension(httpParameters);
		}
		// Encryption details, the algorithm, key size and key type, are always added, even when
		// their values are null or zero.
		EncryptionInfo encryptionInfo = new EncryptionInfo(alg);
		encryptionInfo.setKeySize(keySize);
		encryptionInfo.setKeyType(keyType);
		skExtensions.addExtension(encryptionInfo);
		extensions.addExtension(skExtensions);
		authnRequest.setExtensions(extensions);
		return authnRequest;
	}

	/**
	 * complies with the Binding for the POST
	 *
	 * @param response
	 * @param writer
	 * @param ssoServerURL
	 * @param issuerName
	 * @param tokenType
	 * @param returnURL
	 * @param nextURL
	 * @param parameters
	 * @param alg
	 * @param keySize
	 * @param privateKey
	 * @param cert
	 */
	public void postAuthnRequest(HttpServletResponse response, Writer writer, String ssoServerURL, String issuerName,
			int tokenType, String logoutURL, boolean keepOne, String returnURL, String nextURL, Map parameters,
			String keyType, String alg, int keySize, PrivateKey privateKey, X509Certificate cert, String sigAlg) {
		
		//Make AuthnRequest
		AuthnRequest authnRequest = generateAuthnRequest(issuerName, tokenType, logoutURL, keepOne, returnURL, nextURL, 
						parameters, keyType, alg, keySize);
		// The relay state is made before signing, but it is not part of the signed XML; it travels
		// as a separate form field.
		String relayState = Samlv2Binding.generateRelayState();
		Element authnRequestElement = XMLUtil.toElement(authnRequest, logger);
		authnRequest.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		try {
			authnRequest.sign(authnRequestElement, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		// Serialise the signed element, not the model object, so the enveloped signature is kept.
		byte[] nodeBytes = XMLUtil.toBytes(authnRequestElement);
		HttpPost samlv2Binding = new HttpPost();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);		
		samlv2Binding.binding(response, writer, ssoServerURL);		
		// Registered after the form is written, with the same request ID and consumer URL as the
		// Redirect variant.
		transactionManager.register(relayState, authnRequest.getID(), authnRequest.getAssertionConsumerServiceURL());
	}

	/**
	 * Logout Response Reader
	 *
	 * @param request
	 * @param certs
	 * @param cert
	 * @return true if successful
	 */
	public boolean parseLogoutResponse(HttpServletRequest request,
			KeyStore certs, X509Certificate cert) {
		// Decoding or signature failures become a RequesterException. A response that does not
		// unmarshall yields false.
		Element root = null;
		try {
			root = parseInbound(request, certs, cert,"SAMLResponse");
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		Response response = new Response();
		if (response.unmarshall(root, logger)) {
			// The relay state must match a registered transaction, or the call throws with the
			// relay state in its message. The transaction's request ID is not compared, and only a
			// SUCCESS status gives true.
			Transaction transaction = transactionManager.get(request.getParameter("RelayState"), true);
			if (transaction == null) {
				throw new RequesterException(Formatter.format(1200109,new String[] { request.getParameter("RelayState") }));
			} else {
				if (StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Authn Response Reader
	 *
	 * @param request
	 * @param certs
	 * @param cert
	 * @return
	 */
	public AuthnResponseInfo parseAuthnResponse(HttpServletRequest request,
			KeyStore certs, X509Certificate cert) {
		Element root = null;
		// The debug calls pass Korean text to EAMFilter.debug at entry and on each null-returning
		// path.
		EAMFilter.debug("parseAuthnResponse 호출");
		try {
			root = parseInbound(request, certs, cert,"SAMLResponse");
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		Response response = new Response();
		if (response.unmarshall(root, logger)) {
			// A non-success status returns null before the transaction store is consulted.
			if (!StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
				EAMFilter.debug("상태코드가 SUCCESS가 아님");
				return null;
			}
			AuthnResponseInfo authnResponseInfo = new AuthnResponseInfo();
			// The stored request ID, recipient URL, the date from meanTime and the client's remote
			// address are all handed to AuthnResponseInfo.parse. Any result other than
			// Constants.SUCCESS yields null, and an unknown relay state throws.
			Transaction transaction = transactionManager.get(request.getParameter("RelayState"), true);
			if (transaction != null) {
				if (authnResponseInfo.parse(response, transaction.getRequestId(),
						transaction.getRecipientUrl(), meanTime.getDate(),
						request.getRemoteAddr(), logger) != Constants.SUCCESS) {
					return null;
				}
			} else {
				throw new RequesterException(Formatter.format(1200109, new String[] { request.getParameter("RelayState") }));
			}
			return authnResponseInfo;
		} else {
			EAMFilter.debug("response.unmarshall 실패");
			return null;
		}
	}

	/**
	 * parse Inbound Request or Response
	 *
	 * @param request
	 * @param certs
	 * @param cert
	 * @param paramName
	 * @return
	 * @throws Exception
	 */
	public Element parseInbound(HttpServletRequest request, KeyStore certs,
			X509Certificate cert, String paramName) throws Exception {
		// A GET is read as an HTTP-Redirect message whose query signature must verify. Any other
		// method is read as HTTP-POST, and its XML signatures are checked after parsing.
		if (request.getMethod().equalsIgnoreCase("get")) {
			// the sender's signature must verify with one of the trusted certificates
			Exception refused = new Exception(Formatter.format(1200108, null));
			if (certs == null) {
				throw refused;
			}
			// Each X.509 entry in the key store is tried in turn as the verifier, and the first
			// one whose parse succeeds supplies the decoded XML. For example, if A fails and B
			// succeeds, B's result is returned. When every entry fails, the last failure is
			// thrown; with a null store or no X.509 entries, the preset refusal is thrown.
			for (Enumeration aliases = certs.aliases(); aliases.hasMoreElements();) {
				Certificate trusted = certs.getCertificate((String) aliases.nextElement());
				if (trusted instanceof X509Certificate) {
					HttpRedirect httpRedirect = new HttpRedirect();
					httpRedirect.setVerifingInfo((X509Certificate) trusted);
					try {
						httpRedirect.parse(request, paramName);
					} catch (Exception ex) {
						refused = ex;
						continue;
					}
					byte[] data = httpRedirect.getData();
					Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
					return doc.getDocumentElement();
				}
			}
			throw refused;
		} else {
			HttpPost httpPost = new HttpPost();
			httpPost.parse(request, paramName);
			byte[] data = httpPost.getData();
			Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
			Element root = doc.getDocumentElement();
			// For POST, the payload is parsed first and then checked with verifySignatures, so a
			// valid signature on either the message or each assertion is required.
			verifySignatures(root, certs);
			return root;
		}
	}

	/**
	 * Authn Request Reader
	 *
	 * @param request
	 * @param certs
	 * @param cert
	 * @return
	 */
	public AuthnRequestInfo parseAuthnRequest(HttpServletRequest request,
			KeyStore certs, X509Certificate cert) {
		// Failures while decoding, verifying or building the AuthnRequestInfo all become a
		// ResponderException. A root that does not unmarshall as an AuthnRequest yields null.
		Element root = null;
		try {
			root = parseInbound(request, certs, cert, "SAMLRequest");
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		AuthnRequest authnRequest = new AuthnRequest();
		if (authnRequest.unmarshall(root, logger)) {
			try {
				AuthnRequestInfo authnRequestInfo = new AuthnRequestInfo();
				authnRequestInfo.parse(authnRequest);
				return authnRequestInfo;
			} catch (Exception ex) {
				throw new ResponderException(Formatter.toString(ex));
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns this instance's own MeanTime object, so callers get the same time source used for
	 * message dates here.
	 */
	public MeanTime getMeanTime() {
		return meanTime;
	}

	public Log getLogger() {
		return logger;
	}

	/**
	 * Minimal request with a fresh ID, an issuer and the given date. A NameIDPolicy allowing
	 * creation is added only when allowCreate is true, and no consumer URL or extensions are set.
	 */
	public AuthnRequest generateSimpleAuthnRequest(String issuerName,
			boolean allowCreate, Date issueDate) {
		AuthnRequest authnRequest = new AuthnRequest(IdGenerator.generateId(),
				issueDate);
		Issuer issuer = new Issuer(issuerName);
		authnRequest.setIssuer(issuer);
		if (allowCreate) {
			NameIDPolicy nameIDPolicy = new NameIDPolicy();
			nameIDPolicy.setAllowCreate(true);
			authnRequest.setNameIDPolicy(nameIDPolicy);
		}
		return authnRequest;
	}

	/**
	 * Always a SUCCESS response holding the single given assertion. nextURL is placed in an
	 * UltimateDestinationUrl extension, not in the Destination.
	 */
	public Response generateSimpleResponse(Assertion assertion, Date issueDate, String nextURL) {
		StatusCode statusCode = new StatusCode(StatusCode.SUCCESS);
		Response response = new Response(new Status(statusCode), IdGenerator.generateId(), issueDate);
		response.addAssertion(assertion);
		SyskeeperIAMExtensions skExtensions = new SyskeeperIAMExtensions();
		skExtensions.addExtension(new UltimateDestinationUrl(nextURL));
		response.setExtensions(new Extensions(skExtensions));
		return response;
	}

	/**
	 * A bearer confirmation whose Recipient, NotOnOrAfter and InResponseTo come from the
	 * arguments. The same NameID object is set on both the subject and the confirmation.
	 */
	public Subject generateSimpleSubject(String identity, String requestId,
			String nextURI, Date expireDate) {
		Subject subject = new Subject();
		NameID nameID = new NameID(identity);
		subject.setNameID(nameID);
		SubjectConfirmation subjectConfirmation = new SubjectConfirmation(
				SubjectConfirmation.BEARER);
		subjectConfirmation.setNameID(nameID);
		SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationData();
		subjectConfirmationData.setRecipient(URI.create(nextURI));
		subjectConfirmationData.setNotOnOrAfter(expireDate);
		subjectConfirmationData.setInResponseTo(requestId);
		subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
		subject.addSubjectConfirmation(subjectConfirmation);
		return subject;
	}

	/**
	 * Nests RestrictedLength, RestrictedPassword, Authenticator and AuthnMethod, each given the
	 * Password class URI and the "pword" string. The result is carried as an authentication
	 * context declaration set with setAuthnContextDecl.
	 */
	public AuthnContext generatePasswordContext() {
		RestrictedLength restrictedLength = new RestrictedLength("urn:oasis:names:tc:SAML:2.0:ac:classes:Password",
				"pword");
		RestrictedPassword restrictedPassword = new RestrictedPassword(restrictedLength, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", 
				"pword");
		Authenticator authenticator = new Authenticator(restrictedPassword, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", 
				"pword");
		AuthnMethod authnMethod = new AuthnMethod(authenticator, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password", 
				"pword");
		AuthenticationContextDeclaration authenticationContextDeclaration = new AuthenticationContextDeclaration(authnMethod);
		AuthnContext authnContext = new AuthnContext();
		authnContext.setAuthnContextDecl(authenticationContextDeclaration);
		return authnContext;
	}

	/**
	 * An assertion with a fresh ID, the given issuer and date, the subject and exactly one
	 * statement; any signature is attached by the caller.
	 */
	public Assertion generateSimpleAssertion(Issuer issuer, Subject subject,
			Statement statement, Date issueDate) {
		//Make Assertion
		Assertion assertion = new Assertion(issuer, IdGenerator.generateId(), issueDate);
		assertion.setSubject(subject);
		assertion.addStatement(statement);
		return assertion;
	}

}
