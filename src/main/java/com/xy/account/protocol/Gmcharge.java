/*
 * Serializes request 535 as twelve fields. It starts with accountID and amount, then the channel
 * and partition strings and money as an int, and ends with seven strings from currency to
 * gameversion.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 535: records a fee made by a GM charge; echoed back on success. */
public class Gmcharge implements IServerMessage {

	public static final int ID = 535;

	public int accountID;
	/**
	 * An int here, whereas AddBalance sends its amount as a long; the types must not be copied
	 * between the two classes.
	 */
	public int amount;
	public String channel;
	public String partition;
	public int money;
	public String currency;
	public String channelCode;
	public String name;
	/**
	 * lv and roleId are strings on the wire, unlike roleId in AccountRoleChange, which is an int.
	 */
	public String lv;
	public String job;
	public String roleId;
	public String gameversion;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(accountID);
		cmd.writeInt(amount);
		cmd.writeString(channel);
		cmd.writeString(partition);
		cmd.writeInt(money);
		cmd.writeString(currency);
		cmd.writeString(channelCode);
		cmd.writeString(name);
		cmd.writeString(lv);
		cmd.writeString(job);
		cmd.writeString(roleId);
		cmd.writeString(gameversion);
	}

	public void readFrom(SessionCmd cmd) {
		accountID = cmd.readInt();
		amount = cmd.readInt();
		channel = cmd.readString();
		partition = cmd.readString();
		money = cmd.readInt();
		currency = cmd.readString();
		channelCode = cmd.readString();
		name = cmd.readString();
		lv = cmd.readString();
		job = cmd.readString();
		roleId = cmd.readString();
		gameversion = cmd.readString();
	}
}
