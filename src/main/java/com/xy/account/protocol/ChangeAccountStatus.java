/*
 * Serializes request 509 as the ints accountID and status, the reason string, then bantime as an
 * int.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 509: changes an account's status (e.g. a ban for bantime). */
public class ChangeAccountStatus implements IServerMessage {

	public static final int ID = 509;

	public int accountID;
	public int status;
	public String reason;
	/**
	 * Sent as a plain int; this class gives it no unit and no range check.
	 */
	public int bantime;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeInt(status);
		cmd.writeString(reason);
		cmd.writeInt(bantime);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		status = cmd.readInt();
		reason = cmd.readString();
		bantime = cmd.readInt();
	}
}
