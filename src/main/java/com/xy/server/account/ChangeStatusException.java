/*
 * Account exception whose only state is the integer error code passed upward.
 */
package com.xy.server.account;

public class ChangeStatusException extends BaseAccountException{
	private static final long serialVersionUID = 8354844896491230009L;

	public ChangeStatusException(int errCode) {
		super(errCode);
	}
}
