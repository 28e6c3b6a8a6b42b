package com.xy.server.account.util;

/**
 * Small string helpers for logging.
 */
public class Util {

	/** Replaces line breaks with spaces so the text fits one log line; null stays null. */
	public static String makeSingleLine(String s) {
		// "a\r\nb" becomes "a  b", with two spaces.
		return s == null ? null : s.replace('\r', ' ').replace('\n', ' ');
	}
}
