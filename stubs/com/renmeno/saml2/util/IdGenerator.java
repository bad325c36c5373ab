// Stand-in for the SAML 2.0 library's IdGenerator: written from this project's callers.
package com.renmeno.saml2.util;

import java.security.SecureRandom;

public class IdGenerator {

	private static final SecureRandom random = new SecureRandom();

	/** "_" and 160 random bits in hex: a valid XML ID */
	public static String generateId() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuffer sb = new StringBuffer("_");
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
