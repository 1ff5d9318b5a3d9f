/*
 * Turns text into the lower-case hex MD5 of its UTF-8 bytes, rethrowing any failure as an
 * unchecked RuntimeException.
 */
package com.jalneria.gp.utils;

import java.security.MessageDigest;

public class MD5Utils {
	/**
	 * @return the lower-case hex MD5 of the UTF-8 text
	 */
	public static String md5Sign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
