package com.xy.server.account;

/**
 * Account error with a code for the caller (see AccountService) and an optional message.
 */
public class BaseAccountException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * No message is given here, so getMessage() is null and callers have only getCode() to go by.
	 */
	public BaseAccountException(int code) {
		this.code = code;
	}

	public BaseAccountException(String msg, int code) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
