package com.xy.server.account;

import com.xy.server.account.bean.PlatfromAccount;

/**
 * The cached form of a platform account (sic "Platfrom").
 */
public class PlatfromAccountEntity {

	private final PlatfromAccount account;

	public PlatfromAccountEntity(PlatfromAccount account) {
		// The account itself is kept, so later changes to it show through the getters.
		this.account = account;
	}

	public int getId() { return account.getId(); }
	public String getPasswordDec() { return account.getPasswordDec(); }
}
