/*
 * Account exception carrying only an integer error code, handed to the base class.
 */
package com.xy.server.account;

public class CreateAccountException extends BaseAccountException{
	private static final long serialVersionUID = 3949051449985812293L;

	public CreateAccountException(int errCode) {
		super(errCode);
	}
}
