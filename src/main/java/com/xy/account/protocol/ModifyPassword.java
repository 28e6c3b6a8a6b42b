/*
 * Serializes request 508 as accountID, then oldPassword and newPassword. UpdatePassword carries
 * the same two passwords but is keyed by account name instead of ID.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 508: changes an account's password. */
public class ModifyPassword implements IServerMessage {

	public static final int ID = 508;

	public int accountID;
	public String oldPassword;
	public String newPassword;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeString(oldPassword);
		cmd.writeString(newPassword);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		oldPassword = cmd.readString();
		newPassword = cmd.readString();
	}
}
