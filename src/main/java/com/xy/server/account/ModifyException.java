/*
 * Account exception carrying an integer error code passed to the base class.
 */
package com.xy.server.account;

public class ModifyException extends BaseAccountException {
	public ModifyException(int errCode) {
		super(errCode);
	}
}
