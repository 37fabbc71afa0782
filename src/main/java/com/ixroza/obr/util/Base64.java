package com.ixroza.obr.util;

/**
 * Base64 encoding, handed on to {@link java.util.Base64}.
 */
public class Base64 {

	/**
	 * @param lineSep
	 *            when true the result is broken into MIME lines
	 */
	public static String encodeToString(byte[] bytes, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
	}
}
