/*
 * Serializes the answer to 548 as apiVersion, the phone string, then accId, so the two ints are
 * separated by the string on the wire.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to UnBindPhone. */
public class UnBindPhoneResult implements IServerMessage {

	public static final int ID = 548;

	public int apiVersion;
	public String phone;
	public int accId;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeString(phone);
		cmd.writeInt(accId);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		phone = cmd.readString();
		accId = cmd.readInt();
	}
}
