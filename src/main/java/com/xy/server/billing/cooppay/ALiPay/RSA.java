package com.xy.server.billing.cooppay.ALiPay;

import com.xy.server.account.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Alipay RSA2 signature check.
 */
public class RSA {

	/** SHA256withRSA check of content against the Base64 sign with an X.509 Base64 public key; false on any error. */
	public static boolean verifyRsa2(String content, String sign, String publicKeyBase64, String charset) {
		try {
			// Both key and signature go through Base64.decode, which trims surrounding whitespace
			// first.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64)));
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			sig.update(content.getBytes(charset));
			return sig.verify(Base64.decode(sign));
		} catch (Exception e) {
			// Any failure (bad key, bad Base64, unknown charset) counts as a failed check.
			return false;
		}
	}
}
