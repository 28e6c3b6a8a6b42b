package com.xy.net.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.xy.server.account.util.Base64;

/**
 * Reversible password storage: AES over the UTF-8 password, kept as Base64 text.
 * The plain password can be had back (it is sent to game servers), so this is a cipher, not a hash.
 */
public class PasswordCipher {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"xy-account-pass!".getBytes(StandardCharsets.US_ASCII), "AES");

	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			// Gets a new Cipher on each call, because a Cipher keeps state between calls.
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, KEY);
			return new String(Base64.encode(c.doFinal(plain.getBytes(StandardCharsets.UTF_8))), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String stored) {
		if (stored == null)
			return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, KEY);
			return new String(c.doFinal(Base64.decode(stored)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Both bad Base64 and bad padding end up as this one exception.
			throw new IllegalArgumentException("not a stored password", e);
		}
	}

	public static boolean verifyPassword(String storedPassword, String plainPassword) {
		if (storedPassword == null || plainPassword == null)
			return false;
		// Compares stored texts. With this mode and key a password always encrypts to the same
		// text, so equal texts mean equal passwords.
		return storedPassword.equals(encrypt(plainPassword));
	}
}
