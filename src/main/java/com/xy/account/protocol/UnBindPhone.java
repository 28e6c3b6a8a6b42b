/*
 * Serializes request 548 as a single phone string; the account it was bound to comes back in
 * UnBindPhoneResult.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 548: removes a phone number alias. */
public class UnBindPhone implements IServerMessage {

	public static final int ID = 548;

	public String phone;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(phone);
	}

	public void readFrom(SessionCmd cmd) {
		phone = cmd.readString();
	}
}
