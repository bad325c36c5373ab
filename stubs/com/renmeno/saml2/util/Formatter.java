// Stand-in for the SAML 2.0 library's Formatter: written from this project's callers.
package com.renmeno.saml2.util;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Messages for the library's codes.
 */
public class Formatter {

	public static String format(int code, Object[] args) {
		String pattern;
		switch (code) {
		case 1200108: pattern = "No certificate to verify the signature of an HTTP-Redirect message"; break;
		case 1200109: pattern = "No pending request for RelayState {0}"; break;
		case 5011003: pattern = "The assertion has expired (SubjectConfirmationData NotOnOrAfter)"; break;
		case 5011004: pattern = "Missing element: {0}"; break;
		case 5011005: pattern = "Recipient {0} is not this assertion consumer service"; break;
		case 5011006: pattern = "InResponseTo mismatch: expected {0}, got {1}"; break;
		case 5011007: pattern = "Subject address {0} is not the client address"; break;
		default: return "[" + code + "]" + (args == null ? "" : " " + Arrays.asList(args));
		}
		return "[" + code + "] " + MessageFormat.format(pattern, args);
	}

	/** the exception and its causes, on one line */
	public static String toString(Throwable t) {
		StringBuffer sb = new StringBuffer(t.toString());
		for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
			sb.append("; caused by ").append(cause);
		}
		return sb.toString();
	}
}
