package com.xy.server.account.util;

/**
 * Base64 (the standard alphabet, no line breaks) as the sources call it.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text) {
		// Whitespace at the ends, such as the newline that ends an answer line, is trimmed. Any
		// other non-alphabet character throws IllegalArgumentException.
		return java.util.Base64.getDecoder().decode(text.trim());
	}
}
