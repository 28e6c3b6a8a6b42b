/*
 * Serializes request 512 as two strings, oldName first and newName second; reversing the order in
 * one method would swap the two values on decode.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 512: renames an account. */
public class AccountRename implements IServerMessage {

	public static final int ID = 512;

	public String oldName;
	public String newName;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(oldName);
		cmd.writeString(newName);
	}

	public void readFrom(SessionCmd cmd) {
		oldName = cmd.readString();
		newName = cmd.readString();
	}
}
