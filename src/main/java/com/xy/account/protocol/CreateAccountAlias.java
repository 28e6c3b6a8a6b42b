/*
 * Serializes request 513 as the owning accountID followed by three strings: aliasName, password
 * and nickName.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 513: creates an alias of an account. */
public class CreateAccountAlias implements IServerMessage {

	public static final int ID = 513;

	public int accountID;
	public String aliasName;
	public String password;
	/**
	 * nickName comes last here, while QueryAliasName sends nickName before password, so the two
	 * layouts differ.
	 */
	public String nickName;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeString(aliasName);
		cmd.writeString(password);
		cmd.writeString(nickName);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		aliasName = cmd.readString();
		password = cmd.readString();
		nickName = cmd.readString();
	}
}
