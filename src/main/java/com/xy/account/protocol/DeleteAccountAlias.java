/*
 * Serializes request 514 as accountID, then aliasName and password. This matches the first three
 * fields of CreateAccountAlias but omits nickName.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 514: deletes an alias of an account. */
public class DeleteAccountAlias implements IServerMessage {

	public static final int ID = 514;

	public int accountID;
	public String aliasName;
	public String password;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeString(aliasName);
		cmd.writeString(password);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		aliasName = cmd.readString();
		password = cmd.readString();
	}
}
