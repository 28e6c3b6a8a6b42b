/*
 * Wraps one Account row for the entity cache. Each getter reads through to that row, so a change
 * made to the Account, such as a new name, password or balance, shows at once through the cached
 * entity.
 */
package com.xy.server.account;

import com.xy.server.account.bean.Account;
import com.xy.server.account.bean.Balance;

import java.util.Date;

/**
 * The cached form of an account, wrapping its Account row.
 */
public class AccountEntity {

	private final Account account;

	public AccountEntity(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public int getId() {
		return account.getId();
	}

	public String getName() {
		return account.getName();
	}

	public String getPasswordDec() {
		return account.getPasswordDec();
	}

	public Balance getBalance() {
		return account.getBalance();
	}

	public Date getCreateTime() {
		return account.getCreateTime();
	}

	public String getPhone() {
		return account.getPhone();
	}

	public int getStatus() {
		return account.getStatus();
	}
}
