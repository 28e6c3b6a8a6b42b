/*
 * Serializes request 506, whose body is one int, the account ID; writeTo and readFrom each touch
 * only that value.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 506: a player's logout (no answer is sent). */
public class AccountLogout implements IServerMessage {

	public static final int ID = 506;

	public int accountID;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
	}
}
