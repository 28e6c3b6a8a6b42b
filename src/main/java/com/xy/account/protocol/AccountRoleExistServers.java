/*
 * Serializes request 526 as accId, then gameVersion and serverIds. The same class decodes both
 * directions, so serverIds is part of the layout even when a request leaves it unset.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 526: the servers where an account has roles; echoed back with serverIds. */
public class AccountRoleExistServers implements IServerMessage {

	public static final int ID = 526;

	public int accId;
	public String gameVersion;
	public String serverIds;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accId);
		cmd.writeString(gameVersion);
		cmd.writeString(serverIds);
	}

	public void readFrom(SessionCmd cmd) {
		accId = cmd.readInt();
		gameVersion = cmd.readString();
		serverIds = cmd.readString();
	}
}
