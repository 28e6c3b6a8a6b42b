/*
 * Account exception carrying an integer error code to the base class.
 */
package com.xy.server.account;

public class BalanceException extends BaseAccountException {
	private static final long serialVersionUID = -845357612855709689L;

	public BalanceException(int errCode) {
		super(errCode);
	}
}
