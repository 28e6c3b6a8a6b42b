/*
 * Serializes request 543 as three strings: phoneNo, then validCode, then newPassword. No account
 * name or ID is sent, so the phone number is the only key in the message.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 543: changes a password with a code sent to a phone. */
public class UpdatePasswordMobil implements IServerMessage {

	public static final int ID = 543;

	public String phoneNo;
	public String validCode;
	public String newPassword;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(phoneNo);
		cmd.writeString(validCode);
		cmd.writeString(newPassword);
	}

	public void readFrom(SessionCmd cmd) {
		phoneNo = cmd.readString();
		validCode = cmd.readString();
		newPassword = cmd.readString();
	}
}
