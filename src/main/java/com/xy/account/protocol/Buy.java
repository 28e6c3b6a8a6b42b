/*
 * Serializes request 504 as twelve fields in declaration order. The layout mixes strings and ints
 * with one long (amount) and one boolean (trustOnly), and readFrom reads the same sequence with
 * matching types.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Request 504: spends from an account's balance; uniqueID makes it idempotent. */
public class Buy implements IServerMessage {

	public static final int ID = 504;

	public String uniqueID;
	public int accountID;
	public String partition;
	public long amount;
	/**
	 * Written with writeBoolean; changing its type in one method only would misread every later
	 * field.
	 */
	public boolean trustOnly;
	public int playerID;
	public String playerName;
	public int playerLevel;
	public int itemID;
	public String itemName;
	public String extraInfo;
	/**
	 * Last on the wire, after extraInfo, not next to itemID.
	 */
	public int itemCount;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeString(uniqueID);
		cmd.writeInt(accountID);
		cmd.writeString(partition);
		cmd.writeLong(amount);
		cmd.writeBoolean(trustOnly);
		cmd.writeInt(playerID);
		cmd.writeString(playerName);
		cmd.writeInt(playerLevel);
		cmd.writeInt(itemID);
		cmd.writeString(itemName);
		cmd.writeString(extraInfo);
		cmd.writeInt(itemCount);
	}

	public void readFrom(SessionCmd cmd) {
		uniqueID = cmd.readString();
		accountID = cmd.readInt();
		partition = cmd.readString();
		amount = cmd.readLong();
		trustOnly = cmd.readBoolean();
		playerID = cmd.readInt();
		playerName = cmd.readString();
		playerLevel = cmd.readInt();
		itemID = cmd.readInt();
		itemName = cmd.readString();
		extraInfo = cmd.readString();
		itemCount = cmd.readInt();
	}
}
