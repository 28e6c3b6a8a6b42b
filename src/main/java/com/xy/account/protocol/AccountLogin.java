/*
 * Serializes request 501 as seven strings, name through gameVersion, in declaration order.
 * readFrom must mirror writeTo, because the stream has no tags and a swap would quietly exchange
 * values such as password and partition.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 501: a player's login through a game server. */
public class AccountLogin implements IServerMessage {

	/**
	 * Shares 501 with AccountLoginResult, so the number alone does not tell a request from its
	 * answer.
	 */
	public static final int ID = 501;

	public String name;
	public String password;
	public String partition;
	public String version;
	public String model;
	public String channel;
	public String gameVersion;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(name);
		cmd.writeString(password);
		cmd.writeString(partition);
		cmd.writeString(version);
		cmd.writeString(model);
		cmd.writeString(channel);
		cmd.writeString(gameVersion);
	}

	public void readFrom(SessionCmd cmd) {
		name = cmd.readString();
		password = cmd.readString();
		partition = cmd.readString();
		version = cmd.readString();
		model = cmd.readString();
		channel = cmd.readString();
		gameVersion = cmd.readString();
	}
}
