/*
 * Serializes the answer to a role change as the ints apiVersion and accId, followed by four
 * strings in declaration order, kept alike in both methods.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to AccountRoleChange. */
public class AccountRoleChangeResult implements IServerMessage {

	public static final int ID = 524;

	public int apiVersion;
	public int accId;
	public String gameVersion;
	/**
	 * The spelling differs from serverIds in AccountCheckOrCreate; only the position on the wire
	 * matters, not the field name.
	 */
	public String serverids;
	public String gameVersions;
	public String uname;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accId);
		cmd.writeString(gameVersion);
		cmd.writeString(serverids);
		cmd.writeString(gameVersions);
		cmd.writeString(uname);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accId = cmd.readInt();
		gameVersion = cmd.readString();
		serverids = cmd.readString();
		gameVersions = cmd.readString();
		uname = cmd.readString();
	}
}
