/*
 * Encodes in the standard Base64 alphabet with no line breaks, and decodes with the MIME decoder,
 * which skips line breaks and other characters outside the alphabet.
 */
package com.renmeno.util;

import java.util.Base64;

public class SunBase64{

	public static String byteArrayToBase64(byte[] data){
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String data){
		return Base64.getMimeDecoder().decode(data);
	}
}
