/*
 * Callback interface for account events: balance changes with old values and deltas for both
 * balances, forced renames, state changes and alias deletion.
 */
package com.xy.server.account;

public interface IAccountServiceListener {

	public void accountBalanceChanged(AccountEntity ae, String partition, long aOldValue, long bOldValue, long aDelta, long bDelta);
	
	public void forceRenameOk(int accountId, String oldName, String newName);
	
	public void accountStateChanged(AccountEntity ae);
	
	public void aliasDeleted(String name);
}
