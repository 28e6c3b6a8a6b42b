/*
 * Serializes request 521 as three strings in the order aliasName, nickName, password, which
 * differs from CreateAccountAlias, where password comes before nickName.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 521: looks up an alias and the account it belongs to. */
public class QueryAliasName implements IServerMessage {

	public static final int ID = 521;

	public String aliasName;
	public String nickName;
	public String password;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(aliasName);
		cmd.writeString(nickName);
		cmd.writeString(password);
	}

	public void readFrom(SessionCmd cmd) {
		aliasName = cmd.readString();
		nickName = cmd.readString();
		password = cmd.readString();
	}
}
