package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 527: checks an account's name and password; echoed back on success. */
public class AccountVerify implements IServerMessage {

	public static final int ID = 527;

	public String accName;
	public String accPass;

	public int getId() {
		return ID;
	}

	/**
	 * Name goes before password. readFrom reads them in that order, and the echoed answer uses the
	 * same layout.
	 */
	public void writeTo(SessionCmd cmd) {
		cmd.writeString(accName);
		cmd.writeString(accPass);
	}

	public void readFrom(SessionCmd cmd) {
		accName = cmd.readString();
		accPass = cmd.readString();
	}
}
