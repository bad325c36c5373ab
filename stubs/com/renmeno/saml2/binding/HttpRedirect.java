// Stand-in for the SAML 2.0 library's HttpRedirect: written from this project's callers.
package com.renmeno.saml2.binding;

import com.renmeno.saml2.exception.RequesterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;

/**
 * HTTP Redirect binding: the message raw-deflated, base64- and URL-encoded in
 * the query string; signed over "name=..&RelayState=..&SigAlg=.." when a
 * signing key is set, checked on parse when a verifying certificate is set.
 * SigAlg is an XML signature algorithm URI.
 */
public class HttpRedirect extends Samlv2Binding {

	static {
		Init.init();
	}

	private PrivateKey privateKey;
	private String sigAlg;
	private X509Certificate cert;

	public void setSigningInfo(PrivateKey privateKey, String sigAlg) {
		this.privateKey = privateKey;
		this.sigAlg = sigAlg;
	}

	public void setVerifingInfo(X509Certificate cert) {
		this.cert = cert;
	}

	/** redirects the browser to the url with the message in the query string */
	public void binding(HttpServletResponse response, String url) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			deflater.write(data);
			deflater.close();
			StringBuffer query = new StringBuffer(name).append('=')
					.append(URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8"));
			if (relayState != null) {
				query.append("&RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
			}
			if (privateKey != null) {
				query.append("&SigAlg=").append(URLEncoder.encode(sigAlg, "UTF-8"));
				Signature signature = signature(sigAlg);
				signature.initSign(privateKey);
				signature.update(query.toString().getBytes("UTF-8"));
				query.append("&Signature=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "UTF-8"));
			}
			response.sendRedirect(url + (url.indexOf('?') < 0 ? '?' : '&') + query);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	/**
	 * reads the message of that parameter name (and RelayState) from the
	 * query string; with a verifying certificate set, a missing or wrong
	 * signature is refused
	 */
	public void parse(HttpServletRequest request, String name) throws Exception {
		String query = request.getQueryString();
		Map raw = new HashMap();
		String[] parts = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				raw.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		String value = (String) raw.get(name);
		if (value == null) {
			throw new RequesterException("no " + name + " parameter");
		}
		String rawRelayState = (String) raw.get("RelayState");
		if (cert != null) {
			String rawSigAlg = (String) raw.get("SigAlg");
			String rawSignature = (String) raw.get("Signature");
			if (rawSigAlg == null || rawSignature == null) {
				throw new RequesterException("unsigned " + name);
			}
			String signed = name + '=' + value + (rawRelayState == null ? "" : "&RelayState=" + rawRelayState)
					+ "&SigAlg=" + rawSigAlg;
			Signature signature = signature(URLDecoder.decode(rawSigAlg, "UTF-8"));
			signature.initVerify(cert.getPublicKey());
			signature.update(signed.getBytes("UTF-8"));
			if (!signature.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(rawSignature, "UTF-8")))) {
				throw new RequesterException("wrong signature on " + name);
			}
		}
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(
				Base64.getMimeDecoder().decode(URLDecoder.decode(value, "UTF-8"))), new Inflater(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		this.name = name;
		this.data = out.toByteArray();
		this.relayState = rawRelayState == null ? null : URLDecoder.decode(rawRelayState, "UTF-8");
	}

	/** the JCA signature for an XML signature algorithm URI, from the provider set in JCEMapper if any */
	private static Signature signature(String uri) throws Exception {
		String jceName = JCEMapper.translateURItoJCEID(uri);
		if (jceName == null) {
			throw new IllegalArgumentException("unknown signature algorithm " + uri);
		}
		String provider = JCEMapper.getProviderId();
		return provider == null ? Signature.getInstance(jceName) : Signature.getInstance(jceName, provider);
	}
}
