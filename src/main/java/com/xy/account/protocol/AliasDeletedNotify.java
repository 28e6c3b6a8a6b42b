/*
 * Serializes notification 1004 as apiVersion followed by the alias name. No account ID is sent, so
 * a receiver can match only by name.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Notification: an account alias was deleted. */
public class AliasDeletedNotify implements IServerMessage {

	public static final int ID = 1004;

	public int apiVersion;
	public String name;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeString(name);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		name = cmd.readString();
	}
}
