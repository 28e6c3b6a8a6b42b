/*
 * Serializes notification 1001 as two ints, the partition string, then four longs: the two
 * balances followed by the two deltas.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Notification: an account's balance changed. */
public class BalanceChange implements IServerMessage {

	public static final int ID = 1001;

	public int apiVersion;
	public int accountID;
	public String balancePartition;
	public long balance;
	public long bBalance;
	/**
	 * Deltas come after both balances on the wire; reordering fields in one method would pair a
	 * delta with the wrong balance when decoded.
	 */
	public long adelta;
	public long bdelta;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeString(balancePartition);
		cmd.writeLong(balance);
		cmd.writeLong(bBalance);
		cmd.writeLong(adelta);
		cmd.writeLong(bdelta);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		balancePartition = cmd.readString();
		balance = cmd.readLong();
		bBalance = cmd.readLong();
		adelta = cmd.readLong();
		bdelta = cmd.readLong();
	}
}
