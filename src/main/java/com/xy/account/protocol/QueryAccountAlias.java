/*
 * Serializes request 519, whose body is only the accountID int; the aliases come back in
 * QueryAccountAliasResult.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 519: lists an account's aliases. */
public class QueryAccountAlias implements IServerMessage {

	public static final int ID = 519;

	public int accountID;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
	}
}
