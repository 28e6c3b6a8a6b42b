package com.xy.server.account;

/**
 * Accepts a non-empty string of digits only (a name like this counts as a phone number).
 */
public class NumberStringValidator implements IStringValidator {

	public int valid(String value) {
		// matches() must cover the whole string, so a null value, an empty value or any non-digit
		// gives ERROR_PATTERN.
		return value != null && value.matches("[0-9]+") ? OK : ERROR_PATTERN;
	}
}
