/*
 * Serializes the answer to 521 as apiVersion, aliasName, the binded boolean, accountID, then
 * accountName and accountPass.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to QueryAliasName. */
public class QueryAliasNameResult implements IServerMessage {

	public static final int ID = 521;

	public int apiVersion;
	public String aliasName;
	/**
	 * Written with writeBoolean; the account fields after it are on the wire whatever its value.
	 */
	public boolean binded;
	public int accountID;
	public String accountName;
	public String accountPass;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeString(aliasName);
		cmd.writeBoolean(binded);
		cmd.writeInt(accountID);
		cmd.writeString(accountName);
		cmd.writeString(accountPass);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		aliasName = cmd.readString();
		binded = cmd.readBoolean();
		accountID = cmd.readInt();
		accountName = cmd.readString();
		accountPass = cmd.readString();
	}
}
