/*
 * Converts bytes to lowercase hexadecimal, two characters per byte with the high nibble first, and
 * back. Decoding accepts either case.
 */
package com.renmeno.util;

public class Hex{

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] data){
		char[] out = new char[data.length*2];
		for(int i=0; i<data.length; i++){
			// The shift keeps the sign of a negative byte and & 0xf drops it, so byte -1 gives
			// index 15 twice, "ff".
			out[i*2] = DIGITS[(data[i]>>4) & 0xf];
			out[i*2+1] = DIGITS[data[i] & 0xf];
		}
		return new String(out);
	}//end encode

	// returns null when the text is not hex
	public static byte[] decode(String data){
		// Null text or an odd length gives null as well, since every byte needs exactly two
		// characters.
		if(data == null || data.length()%2 != 0) return null;
		byte[] out = new byte[data.length()/2];
		for(int i=0; i<out.length; i++){
			int hi = Character.digit(data.charAt(i*2),16);
			int lo = Character.digit(data.charAt(i*2+1),16);
			if(hi<0 || lo<0) return null;
			out[i] = (byte)((hi<<4) | lo);
		}
		return out;
	}//end decode(String)

	public static byte[] decode(byte[] data){
		// ISO-8859-1 maps each byte to the char of the same value, so any non-ASCII byte becomes a
		// non-hex char and decode returns null.
		return decode(new String(data,java.nio.charset.StandardCharsets.ISO_8859_1));
	}//end decode(byte[])
}
