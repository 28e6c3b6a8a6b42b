/*
 * Serializes the answer to 510 as the ints apiVersion and accountID, amount as a long, the
 * balancePartition string, then balance and bBalance as longs.
 */
package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/** Answer to AddBalance. */
public class AddBalanceResult implements IServerMessage {

	public static final int ID = 510;

	public int apiVersion;
	public int accountID;
	public long amount;
	/**
	 * The string sits between amount and balance, so the longs are not contiguous on the wire.
	 */
	public String balancePartition;
	public long balance;
	public long bBalance;

	public int getId() {
		return ID;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		cmd.writeInt(accountID);
		cmd.writeLong(amount);
		cmd.writeString(balancePartition);
		cmd.writeLong(balance);
		cmd.writeLong(bBalance);
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		accountID = cmd.readInt();
		amount = cmd.readLong();
		balancePartition = cmd.readString();
		balance = cmd.readLong();
		bBalance = cmd.readLong();
	}
}
