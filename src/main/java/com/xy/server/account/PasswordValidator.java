/*
 * Checks a password for null, printable-ASCII characters and length bounds, returning an
 * IStringValidator code.
 */
package com.xy.server.account;

public class PasswordValidator implements IStringValidator {
	
	protected int minLimit;
	
	protected int maxLimit;
	
	public PasswordValidator(int minLimit, int maxLimit) {
		this.minLimit = minLimit;
		this.maxLimit = maxLimit;
	}

	/**
	 * Checks run in order, so a short string with a bad character returns ILLEGAL_CHAR; e.g.
	 * length 3 with minLimit 6 returns MIN_LIMIT. Both bounds are inclusive.
	 */
	public int valid(String value) {
		if (value == null) {
			return NULL;
		}
		
		if (!checkString(value)) {
			return ILLEGAL_CHAR;
		}
		
		int length = value.length();	
		
		if (length < minLimit) {
			return MIN_LIMIT;
		}
		if (length > maxLimit) {
			return MAX_LIMIT;
		}
		return OK;
	}
	
	private boolean checkString(String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			
			// Allows only ASCII 0x20 through 0x7e, space to tilde.
			if ((ch < 0x20) || (ch > 0x7e)) {
				return false;
			}
		}
		
		return true;
	}
}
