/*
 * Serializes request 502 as six strings, name through phoneNumber, in declaration order. A field
 * added to one method must go in at the same position in the other and in the peer's code.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 502: registers an account. */
public class AccountRegister implements IServerMessage {

	public static final int ID = 502;

	public String name;
	public String password;
	public String gamecode;
	public String version;
	public String model;
	public String phoneNumber;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(name);
		cmd.writeString(password);
		cmd.writeString(gamecode);
		cmd.writeString(version);
		cmd.writeString(model);
		cmd.writeString(phoneNumber);
	}

	public void readFrom(SessionCmd cmd) {
		name = cmd.readString();
		password = cmd.readString();
		gamecode = cmd.readString();
		version = cmd.readString();
		model = cmd.readString();
		phoneNumber = cmd.readString();
	}
}
