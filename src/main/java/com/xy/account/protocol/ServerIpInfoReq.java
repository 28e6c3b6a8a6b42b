package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Call from the account server to a game server asking for its address. */
public class ServerIpInfoReq implements IServerMessage {

	/**
	 * ServerIpinfoResult uses the same ID, and both carry a single string.
	 */
	public static final int ID = 1006;

	public String info;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(info);
	}

	public void readFrom(SessionCmd cmd) {
		info = cmd.readString();
	}
}
