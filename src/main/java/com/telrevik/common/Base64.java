package com.telrevik.common;

import java.io.IOException;

/**
 * Base64
 * standard alphabet, no line breaks
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Bad Base64 input: " + ex.getMessage());
		}
	}
}
