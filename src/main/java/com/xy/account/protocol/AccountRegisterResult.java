/*
 * Serializes the answer to registration as two ints, apiVersion and accountID, then name and
 * password as strings. It keeps that order in both methods and shares ID 502 with the request.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to AccountRegister. */
public class AccountRegisterResult implements IServerMessage {

	public static final int ID = 502;

	public int apiVersion;
	public int accountID;
	public String name;
	public String password;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(name);
		cmd.writeString(password);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		name = cmd.readString();
		password = cmd.readString();
	}
}
