/*
 * Carries request 523 as a flat record of eleven fields: eight strings, accId as an int, then two
 * more strings. writeTo sends them in declaration order and readFrom reads them back in exactly
 * that order. The wire carries no field tags, so both methods and the peer's codec must change
 * together.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 523: checks a player's login with the given login type, creating the account if missing; echoed back filled in. */
public class AccountCheckOrCreate implements IServerMessage {

	public static final int ID = 523;

	public String serverID;
	public String loginType;
	public String uname;
	public String pwd;
	public String token;
	public String model;
	public String version;
	public String gameVersion;
	/**
	 * This is the only int in the layout; reading it as a string would misalign serverIds and
	 * gameVersions.
	 */
	public int accId;
	public String serverIds;
	public String gameVersions;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(serverID);
		cmd.writeString(loginType);
		cmd.writeString(uname);
		cmd.writeString(pwd);
		cmd.writeString(token);
		cmd.writeString(model);
		cmd.writeString(version);
		cmd.writeString(gameVersion);
		cmd.writeInt(accId);
		cmd.writeString(serverIds);
		cmd.writeString(gameVersions);
	}

	public void readFrom(SessionCmd cmd) {
		serverID = cmd.readString();
		loginType = cmd.readString();
		uname = cmd.readString();
		pwd = cmd.readString();
		token = cmd.readString();
		model = cmd.readString();
		version = cmd.readString();
		gameVersion = cmd.readString();
		accId = cmd.readInt();
		serverIds = cmd.readString();
		gameVersions = cmd.readString();
	}
}
