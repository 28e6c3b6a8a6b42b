package com.xy.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * WeChat-style signing: the non-empty parameters except sign, sorted by name, as k=v&k=v.
 */
public class WxpayUtils {

	/** The sorted k=v pairs joined by &; urlEncode encodes each value as UTF-8 (false gives the raw values). */
	public static String createSign(Map<String, String> params, boolean urlEncode) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders by String comparison, which is case-sensitive with upper case first. So
		// {b=2, a=1, sign=x, c=""} gives "a=1&b=2".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			String v = e.getValue();
			if (v == null || v.length() == 0 || "sign".equals(e.getKey()))
				continue;
			try {
				// URLEncoder writes a space as "+", not "%20".
				v = urlEncode ? URLEncoder.encode(v, "UTF-8") : v;
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(v);
		}
		return sb.toString();
	}

	/** MD5, upper-case hex, of createSign(params, false) + "&key=" + key. */
	public static String Sign(Map<String, String> params, String key) throws UnsupportedEncodingException {
		// For params {a=1, b=2} and key K, the MD5 input is "a=1&b=2&key=K". With no usable params
		// it is "&key=K".
		byte[] data = (createSign(params, false) + "&key=" + key).getBytes("UTF-8");
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** The entries with their values as strings (null values left out). */
	public static Map<String, String> obejtToMap(HashMap<String, Object> obj) {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : obj.entrySet()) {
			if (e.getValue() != null)
				ret.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return ret;
	}
}
