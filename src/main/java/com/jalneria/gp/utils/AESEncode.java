package com.jalneria.gp.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the pay table's fields. The same text always gives the same cipher text, so a row is
 * found again by md5Sign of a fresh encryption.
 */
public class AESEncode {
	private static final String KEY = "AES_KEY_PLACEHDR";
	private final SecretKeySpec key;

	public AESEncode() throws Exception {
		key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
