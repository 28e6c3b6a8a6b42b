/*
 * Validates a string against a regular expression compiled once, returning OK or ERROR_PATTERN.
 */
package com.xy.server.account;

import java.util.regex.Pattern;

public class PatternStringValidator implements IStringValidator {

	protected Pattern pattern;
	
	public PatternStringValidator(String regex) {
		this.pattern = Pattern.compile(regex);
	}
	
	public int valid(String value) {
		// matches() requires the whole string to match, so "[a-z]+" rejects "abc1".
		return pattern.matcher(value).matches() ? OK : ERROR_PATTERN;
	}
}
