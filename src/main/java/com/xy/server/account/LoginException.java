/*
 * Account exception with an error code and an optional message; the message form passes message
 * first, then code, to the base class.
 */
package com.xy.server.account;

public class LoginException extends BaseAccountException {
	private static final long serialVersionUID = 6915994878005760739L;

	public LoginException(int errCode) {
		super(errCode);
	}
	
	public LoginException(int errCode, String msg) {
		super(msg, errCode);
	}
}
