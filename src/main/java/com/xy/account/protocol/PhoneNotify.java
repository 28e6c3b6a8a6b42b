/*
 * Serializes request 511 as the accountID int followed by the phone string, in that order in both
 * methods.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 511: binds a phone number to an account. */
public class PhoneNotify implements IServerMessage {

	public static final int ID = 511;

	public int accountID;
	public String phone;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeString(phone);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		phone = cmd.readString();
	}
}
