/*
 * Serializes request 1 as two strings, serverID then password. It is the only message here whose
 * ID is below 500.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 1: a game server logs in as a configured source. */
public class ServerLogin implements IServerMessage {

	public static final int ID = 1;

	public String serverID;
	public String password;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(serverID);
		cmd.writeString(password);
	}

	public void readFrom(SessionCmd cmd) {
		serverID = cmd.readString();
		password = cmd.readString();
	}
}
