/*
 * Serializes request 525 as four strings (serverID, uname, pwd and token), then accId as an int.
 * It has no loginType or trailing fields, so its layout differs from AccountCheckOrCreate's and
 * neither class can decode the other.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 525: checks a platform account's login; echoed back filled in. */
public class PlatformAccountCheck implements IServerMessage {

	public static final int ID = 525;

	public String serverID;
	public String uname;
	public String pwd;
	public String token;
	public int accId;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(serverID);
		cmd.writeString(uname);
		cmd.writeString(pwd);
		cmd.writeString(token);
		cmd.writeInt(accId);
	}

	public void readFrom(SessionCmd cmd) {
		serverID = cmd.readString();
		uname = cmd.readString();
		pwd = cmd.readString();
		token = cmd.readString();
		accId = cmd.readInt();
	}
}
