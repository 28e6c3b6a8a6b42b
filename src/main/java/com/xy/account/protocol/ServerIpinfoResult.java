/*
 * Serializes the answer to 1006 as the single info string, the same layout as ServerIpInfoReq.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to ServerIpInfoReq. */
public class ServerIpinfoResult implements IServerMessage {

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
