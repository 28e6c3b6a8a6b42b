/*
 * Serializes notification 1002 as the ints apiVersion and accountID, then oldName and newName. The
 * names keep the same order as in AccountRename, with the two ints placed in front.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Notification: an account was renamed. */
public class ForceRenameNotify implements IServerMessage {

	public static final int ID = 1002;

	public int apiVersion;
	public int accountID;
	public String oldName;
	public String newName;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(oldName);
		cmd.writeString(newName);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		oldName = cmd.readString();
		newName = cmd.readString();
	}
}
