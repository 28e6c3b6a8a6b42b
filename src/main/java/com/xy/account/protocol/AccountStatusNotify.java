/*
 * Serializes notification 1003 as three ints (apiVersion, accountID and status), then name and
 * password as strings. readFrom keeps the same order.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Notification: an account's status changed. */
public class AccountStatusNotify implements IServerMessage {

	public static final int ID = 1003;

	public int apiVersion;
	public int accountID;
	public int status;
	public String name;
	public String password;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeInt(status);
		cmd.writeString(name);
		cmd.writeString(password);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		status = cmd.readInt();
		name = cmd.readString();
		password = cmd.readString();
	}
}
