/*
 * Serializes request 524 as two strings, channel and gameVersion, then four ints: accId, roleId,
 * serverID and type. readFrom mirrors writeTo.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 524: a role was removed (type 1) or created (type 2) on a game server. */
public class AccountRoleChange implements IServerMessage {

	public static final int ID = 524;

	public String channel;
	public String gameVersion;
	public int accId;
	public int roleId;
	public int serverID;
	/**
	 * Sent as a plain int, so values other than 1 and 2 pass through this class unchecked.
	 */
	public int type;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(channel);
		cmd.writeString(gameVersion);
		cmd.writeInt(accId);
		cmd.writeInt(roleId);
		cmd.writeInt(serverID);
		cmd.writeInt(type);
	}

	public void readFrom(SessionCmd cmd) {
		channel = cmd.readString();
		gameVersion = cmd.readString();
		accId = cmd.readInt();
		roleId = cmd.readInt();
		serverID = cmd.readInt();
		type = cmd.readInt();
	}
}
