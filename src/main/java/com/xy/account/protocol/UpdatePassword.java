/*
 * Serializes request 540 as three strings: accountName, oldPassword and newPassword. It carries no
 * account ID, unlike ModifyPassword, which sends an int first.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 540: changes a password by account name. */
public class UpdatePassword implements IServerMessage {

	public static final int ID = 540;

	public String accountName;
	public String oldPassword;
	public String newPassword;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(accountName);
		cmd.writeString(oldPassword);
		cmd.writeString(newPassword);
	}

	public void readFrom(SessionCmd cmd) {
		accountName = cmd.readString();
		oldPassword = cmd.readString();
		newPassword = cmd.readString();
	}
}
