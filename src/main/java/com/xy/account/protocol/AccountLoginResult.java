/*
 * Serializes the answer to a login as two ints, four strings, four longs, then three strings, with
 * readFrom mirroring writeTo. Because its ID equals AccountLogin's, which class decodes a 501
 * depends on the side of the connection.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to AccountLogin. */
public class AccountLoginResult implements IServerMessage {

	public static final int ID = 501;

	public int apiVersion;
	public int accountID;
	public String name;
	public String password;
	public String key;
	public String balancePartition;
	/**
	 * The two balances and the two times travel through writeLong/readLong; narrowing any of them
	 * to int in one method would shift every later field.
	 */
	public long balance;
	public long bBalance;
	public long lastLoginTime;
	public long createTime;
	public String channel;
	public String gameVersion;
	public String phone;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(name);
		cmd.writeString(password);
		cmd.writeString(key);
		cmd.writeString(balancePartition);
		cmd.writeLong(balance);
		cmd.writeLong(bBalance);
		cmd.writeLong(lastLoginTime);
		cmd.writeLong(createTime);
		cmd.writeString(channel);
		cmd.writeString(gameVersion);
		cmd.writeString(phone);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		name = cmd.readString();
		password = cmd.readString();
		key = cmd.readString();
		balancePartition = cmd.readString();
		balance = cmd.readLong();
		bBalance = cmd.readLong();
		lastLoginTime = cmd.readLong();
		createTime = cmd.readLong();
		channel = cmd.readString();
		gameVersion = cmd.readString();
		phone = cmd.readString();
	}
}
