package com.xy.server.account;

/**
 * Account exception holding only an integer error code for the base class.
 */
public class LogoutException extends BaseAccountException {
	private static final long serialVersionUID = 2150670654469460592L;

	public LogoutException(int errCode) {
		super(errCode);
	}
}
