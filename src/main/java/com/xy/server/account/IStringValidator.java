/*
 * Validator contract whose valid method returns one of the integer result codes below, OK meaning
 * the string passed.
 */
package com.xy.server.account;

public interface IStringValidator {

	static final int OK            = 0;
	static final int MAX_LIMIT     = 1;
	static final int MIN_LIMIT     = 2;
	static final int ILLEGAL_CHAR  = 3;
	static final int NULL          = 4;
	static final int ERROR_PATTERN = 5;
	
	public int valid(String s);
}
